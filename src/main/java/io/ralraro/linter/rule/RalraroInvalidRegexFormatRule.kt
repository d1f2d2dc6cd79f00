/*
 * Compiles the pattern of each schema entry as a regular expression and reports a failure at its
 * pattern child when compilation throws.
 */
package io.ralraro.linter.rule

import io.ralraro.linter.engine.LintContext
import io.ralraro.linter.engine.Rule
import io.ralraro.linter.model.RuleConfig
import io.ralraro.linter.openapi.OpenApiSchemaSupport
import java.util.regex.PatternSyntaxException

class RalraroInvalidRegexFormatRule : Rule {
    override val id = "ralraro/invalid-regex-format"
    override fun evaluate(context: LintContext, config: RuleConfig) {
        OpenApiSchemaSupport.schemaEntries(context.openApi).forEach { schema ->
            val pattern = context.openApiServices.rawNodeAt(schema.location)?.path("pattern")?.asText(null) ?: return@forEach
            try {
                Regex(pattern)
            } catch (_: PatternSyntaxException) {
                context.collateFailure(id, config, "Invalid Regex format", schema.location.child("pattern"))
            }
        }
    }
}
