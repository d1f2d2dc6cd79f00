/*
 * Reports every extracted schema whose type is "number" and whose format is missing or not one of
 * `float`, `double` or `decimal`. `apply` walks all schemas that `ComponentExtractor.schemas`
 * finds in the AST. Each offender is reported through `RuleReporter` with the configured severity,
 * at the `format` child location. The preset severity is off at STARTER, warn at LENIENT through
 * STRICT, and error at COMPLETE.
 */
package io.ralraro.linter.internal.rules

import io.ralraro.linter.internal.api.LintContext
import io.ralraro.linter.internal.api.LintLevel
import io.ralraro.linter.internal.api.RuleGroup
import io.ralraro.linter.internal.api.SchemaAstRule
import io.ralraro.linter.internal.api.SpecSection
import io.ralraro.linter.internal.ast.ComponentExtractor
import io.ralraro.linter.internal.model.LintSeverity
import io.ralraro.linter.internal.model.RuleConfig
import io.ralraro.linter.internal.model.RuleMaturityLevel

class NumberFormatRule : SchemaAstRule {
    override val ruleName: String = "number-format-defined"
    override val maturity: RuleMaturityLevel = RuleMaturityLevel.gold
    override val scope: SpecSection = SpecSection.SCHEMA
    override val category: RuleGroup = RuleGroup.C

    override fun presetConfig(level: LintLevel): RuleConfig {
        return when (level) {
            LintLevel.STARTER -> RuleConfig.SeverityOnly(LintSeverity.off)
            LintLevel.LENIENT -> RuleConfig.SeverityOnly(LintSeverity.warn)
            LintLevel.RECOMMENDED -> RuleConfig.SeverityOnly(LintSeverity.warn)
            LintLevel.STRICT -> RuleConfig.SeverityOnly(LintSeverity.warn)
            LintLevel.COMPLETE -> RuleConfig.SeverityOnly(LintSeverity.error)
        }
    }

    override fun apply(context: LintContext, config: RuleConfig) {
        ComponentExtractor.schemas(context.ast).forEach { located ->
            val schema = located.schema
            // A null format is also `!in` the set, so a number schema with no format is reported.
            // For example, `type: number, format: int64` fails, while `type: integer` schemas are
            // never checked here.
            if (schema.type == "number" && schema.format !in numberFormats) {
                RuleReporter.report(
                    context = context,
                    ruleName = ruleName,
                    config = config,
                    message = "Number schemas should define format `float`, `double` or `decimal`.",
                    location = located.location.child("format")
                )
            }
        }
    }

    private companion object {
        /**
         * Matching is exact and case-sensitive, so "Float" or "DOUBLE" counts as undefined.
         */
        val numberFormats = setOf("float", "double", "decimal")
    }
}
