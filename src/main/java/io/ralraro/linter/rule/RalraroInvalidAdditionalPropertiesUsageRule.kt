/*
 * Flags schemas that declare additionalProperties while their type is not the string object. A
 * schema with no type key is skipped, and a textual type equal to object in any letter case
 * passes. Anything else is reported at the additionalProperties location, with the type rendered
 * by describeValue; this includes an array of types and a JSON null.
 */
package io.ralraro.linter.rule

import com.fasterxml.jackson.databind.JsonNode
import io.ralraro.linter.engine.LintContext
import io.ralraro.linter.engine.Rule
import io.ralraro.linter.model.RuleConfig
import io.ralraro.linter.openapi.OpenApiSchemaSupport

class RalraroInvalidAdditionalPropertiesUsageRule : Rule {
    override val id = "ralraro/invalid-additional-properties-usage"

    override fun evaluate(context: LintContext, config: RuleConfig) {
        OpenApiSchemaSupport.schemaEntries(context.openApi).forEach { schemaEntry ->
            val schemaNode = context.openApiServices.rawNodeAt(schemaEntry.location) ?: return@forEach
            if (!schemaNode.has("additionalProperties")) return@forEach

            val typeNode = schemaNode.get("type") ?: return@forEach
            val isObjectType = when {
                // An array such as ["object", "null"] is not textual, so it counts as non-object
                // and is reported.
                typeNode.isTextual -> typeNode.asText().lowercase() == "object"
                else -> false
            }

            if (isObjectType) return@forEach

            context.collateFailure(
                id,
                config,
                "additionalProperties should only be defined for object schema, found for type \"${describeValue(typeNode)}\", this will be ignored, Please remove it.",
                schemaEntry.location.child("additionalProperties")
            )
        }
    }

    /**
     * Renders the type node for the message: a null node becomes the word null and a string its
     * unquoted text. Arrays and other nodes become their JSON text, e.g. ["object","null"].
     */
    private fun describeValue(node: JsonNode): String {
        return when {
            node.isNull -> "null"
            node.isArray -> node.toString()
            node.isTextual -> node.asText()
            else -> node.toString()
        }
    }
}
