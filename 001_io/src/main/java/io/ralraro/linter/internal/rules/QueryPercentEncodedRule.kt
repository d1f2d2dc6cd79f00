/*
 * Warns when a query parameter of the current operation sets `allowReserved` to true, which under
 * OpenAPI lets reserved characters pass without percent encoding. It reads only the operation held
 * in the context, and each finding points at that parameter's `allowReserved` field and carries
 * the entry's span.
 */
package io.ralraro.linter.internal.rules

import io.ralraro.linter.internal.api.LintContext
import io.ralraro.linter.internal.api.LintLevel
import io.ralraro.linter.internal.api.LintRule
import io.ralraro.linter.internal.api.RuleGroup
import io.ralraro.linter.internal.api.SpecSection
import io.ralraro.linter.internal.model.LintSeverity
import io.ralraro.linter.internal.model.RuleConfig
import io.ralraro.linter.internal.model.RuleMaturityLevel

class QueryPercentEncodedRule : LintRule {
    override val ruleId: String = "query-percent-encoded"
    override val maturity: RuleMaturityLevel = RuleMaturityLevel.gold
    override val scope: SpecSection = SpecSection.OPERATIONS
    override val kind: RuleGroup = RuleGroup.C

    /**
     * Off at STARTER, a warning from LENIENT through STRICT, and an error only at COMPLETE.
     */
    override fun configFor(level: LintLevel): RuleConfig = when (level) {
        LintLevel.STARTER -> RuleConfig.SeverityOnly(LintSeverity.off)
        LintLevel.LENIENT -> RuleConfig.SeverityOnly(LintSeverity.warn)
        LintLevel.RECOMMENDED -> RuleConfig.SeverityOnly(LintSeverity.warn)
        LintLevel.STRICT -> RuleConfig.SeverityOnly(LintSeverity.warn)
        LintLevel.COMPLETE -> RuleConfig.SeverityOnly(LintSeverity.error)
    }

    override fun lint(context: LintContext, config: RuleConfig) {
        // Entries with a blank path are dropped before any other check.
        val parameters = context.operation.parameters.filter { it.path.isNotBlank() }

        // `allowReserved` is compared with true, so a missing (null) or false flag is never
        // reported.
        parameters.filter { it.parameter.`in` == "query" && it.parameter.allowReserved == true }.forEach { entry ->
            RuleReporter.report(
                context = context,
                ruleId = ruleId,
                config = config,
                message = "Query parameters should keep `allowReserved` false for percent encoding.",
                location = entry.location.child("allowReserved"),
                span = entry.span
            )
        }
    }
}
