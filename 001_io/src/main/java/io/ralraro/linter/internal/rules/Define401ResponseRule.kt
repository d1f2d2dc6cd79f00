/*
 * Flags secured path entries that have no documented 401 response. apply walks the location index
 * and keeps only entries whose location is PATH. It asks ResponseRuleHelpers.isSecured about each
 * entry's path and passes the secured ones to ResponseRuleHelpers.checkResponseDefined with status
 * "401" and this rule's id. The RuleConfig that configFor produced for the active level is the
 * config the helper receives.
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
 * Define-401-response (category: security, source: V).
 * Pure severity rule (no options): checks that a 401 response is documented on every path entry
 * for which [ResponseRuleHelpers.isSecured] holds. Off at STARTER, warn from LENIENT to STRICT,
 * error at COMPLETE.
 */
internal class Define401ResponseRule : LintRule {
    override val ruleId: String = "define-401-response"
    override val maturity: RuleMaturityLevel = RuleMaturityLevel.platinum
    override val category: SpecSection = SpecSection.SECURITY
    override val source: RuleGroup = RuleGroup.V

    /**
     * The when has no else branch, so every LintLevel is listed here, and a new level will not
     * compile until it gets a branch.
     */
    override fun configFor(level: LintLevel): RuleConfig = when (level) {
        LintLevel.STARTER -> RuleConfig.SeverityOnly(LintSeverity.off)
        LintLevel.LENIENT -> RuleConfig.SeverityOnly(LintSeverity.warn)
        LintLevel.RECOMMENDED -> RuleConfig.SeverityOnly(LintSeverity.warn)
        LintLevel.STRICT -> RuleConfig.SeverityOnly(LintSeverity.warn)
        LintLevel.COMPLETE -> RuleConfig.SeverityOnly(LintSeverity.error)
    }

    override fun apply(context: LintContext, config: RuleConfig) {
        context.locationIndex().entries()
            .filter { it.location() == ParameterLocation.PATH }
            .forEach { operation ->
                if (!ResponseRuleHelpers.isSecured(context, operation.path())) return@forEach
                // This is reached only after isSecured returns true. The return@forEach above
                // skips to the next entry; it does not leave apply.
                ResponseRuleHelpers.checkResponseDefined(context, config, operation.path(), "401", ruleId)
            }
    }
}
