/*
 * Checks every PATH entry of the location index for a documented 500 response. No security or
 * other filter applies beyond the location test. Each matching entry's path is passed to
 * ResponseRuleHelpers.checkResponseDefined with status "500", this rule's id and the RuleConfig
 * that configFor chose for the active level.
 */
package io.ralraro.linter.internal.rules

import io.ralraro.linter.internal.api.LintContext
import io.ralraro.linter.internal.api.LintLevel
import io.ralraro.linter.internal.api.LintRule
import io.ralraro.linter.internal.api.ParameterLocation
import io.ralraro.linter.internal.api.RuleGroup
import io.ralraro.linter.internal.api.SpecSection
import io.ralraro.linter.internal.model.LintSeverity
import io.ralraro.linter.internal.model.RuleConfig
import io.ralraro.linter.internal.model.RuleMaturityLevel

/**
 * Define-500-response (category: operations, source: V). Pure severity rule (no options): checks
 * that a 500 response is documented on every path entry. Off at STARTER, warn from LENIENT to
 * STRICT, error at COMPLETE.
 */
internal class Define500ResponseRule : LintRule {
    override val ruleId: String = "define-500-response"
    override val maturity: RuleMaturityLevel = RuleMaturityLevel.platinum
    override val category: SpecSection = SpecSection.OPERATIONS
    override val source: RuleGroup = RuleGroup.V

    /**
     * Only STARTER (off) and COMPLETE (error) differ from the shared warn. The when has no else
     * branch, so adding a LintLevel forces a decision here.
     */
    override fun configFor(level: LintLevel): RuleConfig = when (level) {
        LintLevel.STARTER -> RuleConfig.SeverityOnly(LintSeverity.off)
        LintLevel.LENIENT -> RuleConfig.SeverityOnly(LintSeverity.warn)
        LintLevel.RECOMMENDED -> RuleConfig.SeverityOnly(LintSeverity.warn)
        LintLevel.STRICT -> RuleConfig.SeverityOnly(LintSeverity.warn)
        LintLevel.COMPLETE -> RuleConfig.SeverityOnly(LintSeverity.error)
    }

    override fun apply(context: LintContext, config: RuleConfig) {
        // The helper runs once per matching entry, so a path that appears in several PATH entries
        // is checked that many times.
        context.locationIndex().entries()
            .filter { it.location() == ParameterLocation.PATH }
            .forEach { operation ->
                ResponseRuleHelpers.checkResponseDefined(context, config, operation.path(), "500", ruleId)
            }
    }
}
