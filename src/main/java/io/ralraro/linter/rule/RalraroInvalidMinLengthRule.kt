/*
 * Flags string schemas whose numeric minLength falls below zero. Each schema entry's raw node is
 * read and the lower limit for its type is resolved. A failure is reported at the schema's
 * minLength child when the value is under that limit.
 */
package io.ralraro.linter.rule

import com.fasterxml.jackson.databind.JsonNode
import io.ralraro.linter.engine.LintContext
import io.ralraro.linter.engine.Rule
import io.ralraro.linter.model.RuleConfig
import io.ralraro.linter.openapi.OpenApiSchemaSupport

class RalraroInvalidMinLengthRule : Rule {
    override val id = "ralraro/invalid-min-length"
    override fun evaluate(context: LintContext, config: RuleConfig) {
        OpenApiSchemaSupport.schemaEntries(context.openApi).forEach { schema ->
            val rawSchema = context.openApiServices.rawNodeAt(schema.location) ?: return@forEach
            // A missing or non-numeric minLength ends the check, so a minLength given as the text
            // "5" is never reported.
            val minLength = rawSchema.path("minLength").takeIf { it.isNumber }?.asLong() ?: return@forEach
            val minLengthFloor = stringMinLengthFloor(rawSchema.get("type")) ?: return@forEach
            // With type "string" or ["string","null"] the limit is 0, so a minLength of -1 is
            // reported and 0 passes.
            if (minLength < minLengthFloor) {
                context.collateFailure(
                    id,
                    config,
                    "minLength $minLength cannot be less than $minLengthFloor",
                    schema.location.child("minLength"),
                )
            }
        }
    }

    // Lowest minLength allowed when the schema type is (or includes) "string"; null for other types.
    private fun stringMinLengthFloor(typeNode: JsonNode?): Long? {
        return when {
            typeNode == null -> null
            typeNode.isTextual -> if (typeNode.asText() == "string") 0L else null
            typeNode.isArray -> if (typeNode.any { it.asText() == "string" }) 0L else null
            else -> null
        }
    }

}
