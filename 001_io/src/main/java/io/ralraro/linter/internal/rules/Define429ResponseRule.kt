/*
 * Checks every PATH entry of the location index for a documented 429 response. Unlike the 401
 * rule, there is no security filter. Each entry whose location is PATH goes straight to
 * ResponseRuleHelpers.checkResponseDefined with status "429", this rule's id and the RuleConfig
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
 * Define-429-response (category: operations, source: V). Pure severity rule (no options): checks
 * that a 429 response is documented on every path entry. Off at STARTER, warn from LENIENT to
 * STRICT, error at COMPLETE.
 */
internal class Define429ResponseRule : LintRule {
    override val ruleId: String = "define-429-response"
    override val maturity: RuleMaturityLevel = RuleMaturityLevel.platinum
    override val category: SpecSection = SpecSection.OPERATIONS
    override val source: RuleGroup = RuleGroup.V

    /**
     * LENIENT, RECOMMENDED and STRICT all map to warn, so only STARTER and COMPLETE change the
     * outcome. The when has no else branch, so any new level needs a branch here.
     */
    override fun configFor(level: LintLevel): RuleConfig = when (level) {
        LintLevel.STARTER -> RuleConfig.SeverityOnly(LintSeverity.off)
        LintLevel.LENIENT -> RuleConfig.SeverityOnly(LintSeverity.warn)
        LintLevel.RECOMMENDED -> RuleConfig.SeverityOnly(LintSeverity.warn)
        LintLevel.STRICT -> RuleConfig.SeverityOnly(LintSeverity.warn)
        LintLevel.COMPLETE -> RuleConfig.SeverityOnly(LintSeverity.error)
    }

    override fun apply(context: LintContext, config: RuleConfig) {
        // The helper is called once per matching entry, so a path that appears in several PATH
        // entries is checked that many times.
        context.locationIndex().entries()
            .filter { it.location() == ParameterLocation.PATH }
            .forEach { operation ->
                ResponseRuleHelpers.checkResponseDefined(context, config, operation.path(), "429", ruleId)
            }
    }
}
