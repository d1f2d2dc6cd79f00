/*
 * Reports a schema whose numeric maxLength is smaller than its numeric minLength, placing the
 * failure at maxLength. Both values are read with path() and kept only when numeric. A schema
 * missing either keyword, or holding a non-number such as a string, is skipped.
 */
package io.ralraro.linter.rule

import io.ralraro.linter.engine.LintContext
import io.ralraro.linter.engine.Rule
import io.ralraro.linter.model.RuleConfig
import io.ralraro.linter.openapi.OpenApiSchemaSupport

class RalraroInvalidMaxLengthRule : Rule {
    override val id = "ralraro/invalid-max-length"

    override fun evaluate(context: LintContext, config: RuleConfig) {
        OpenApiSchemaSupport.schemaEntries(context.openApi).forEach { schemaEntry ->
            val schemaNode = context.openApiServices.rawNodeAt(schemaEntry.location) ?: return@forEach
            // asLong truncates decimals, so maxLength 4.9 is compared as 4.
            val maxLength = schemaNode.path("maxLength").takeIf { it.isNumber }?.asLong() ?: return@forEach
            val minLength = schemaNode.path("minLength").takeIf { it.isNumber }?.asLong() ?: return@forEach

            // Equal bounds pass: maxLength 3 with minLength 5 is reported, but 5 with 5 is not.
            if (maxLength < minLength) {
                context.collateFailure(
                    id,
                    config,
                    "maxLength $maxLength cannot be less than minLength $minLength",
                    schemaEntry.location.child("maxLength")
                )
            }
        }
    }
}
