/*
 * Flags any schema whose declared type names include one outside the JSON Schema type set, reading
 * each schema's raw node found through OpenApiSchemaSupport.
 */
package io.ralraro.linter.rule

import io.ralraro.linter.declaredSchemaTypes
import io.ralraro.linter.engine.LintContext
import io.ralraro.linter.engine.Rule
import io.ralraro.linter.model.RuleConfig
import io.ralraro.linter.openapi.OpenApiSchemaSupport

class RalraroSchemaUnclearRule : Rule {
    override val id = "ralraro/schema-unclear"

    override fun evaluate(context: LintContext, config: RuleConfig) {
        OpenApiSchemaSupport.schemaEntries(context.openApi).forEach { schemaEntry ->
            val rawSchema = context.openApiServices.rawNodeAt(schemaEntry.location) ?: return@forEach
            val types = declaredSchemaTypes(rawSchema).toSet()

            // Schemas declaring no type are skipped, and every declared name must be known:
            // {"string", "null"} passes, while {"string", "file"} or "String" is reported, as the
            // match is case-sensitive.
            if (types.isEmpty() || types.all { it in KNOWN_TYPES }) return@forEach

            context.collateFailure(
                ruleId = id,
                ruleConfig = config,
                defaultMessage = "Schema is unclear",
                location = schemaEntry.location,
            )
        }
    }

    companion object {
        private val KNOWN_TYPES = setOf("object", "array", "string", "number", "integer", "boolean", "null")
    }
}
