/*
 * Flags each parameter picked by isPageParameter whose required flag is explicitly true. configFor
 * turns the lint level into a severity-only config, and check filters the context's parameters and
 * passes every match, with that config, to context.report.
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

class PageOptionalRule : LintRule {
    override val ruleId: String = "page-optional"
    override val maturity: RuleMaturityLevel = RuleMaturityLevel.gold
    override val scope: SpecSection = SpecSection.PARAMETERS
    override val category: RuleGroup = RuleGroup.C

    /**
     * The when has no else, so each LintLevel needs a branch. STARTER switches the rule off, and
     * only COMPLETE yields error.
     */
    override fun configFor(level: LintLevel): RuleConfig = when (level) {
        LintLevel.STARTER -> RuleConfig.SeverityOnly(LintSeverity.off)
        LintLevel.LENIENT -> RuleConfig.SeverityOnly(LintSeverity.warn)
        LintLevel.RECOMMENDED -> RuleConfig.SeverityOnly(LintSeverity.warn)
        LintLevel.STRICT -> RuleConfig.SeverityOnly(LintSeverity.warn)
        LintLevel.COMPLETE -> RuleConfig.SeverityOnly(LintSeverity.error)
    }

    override fun check(context: LintContext, config: RuleConfig) {
        context
            .filterParameters(::isPageParameter)
            .filter { it.parameter.required == true }
            .forEach {
                context.report(
                    ruleId = ruleId,
                    config = config,
                    message = "Query parameter `page` should be optional.",
                    location = it.location.child("required"),
                    targetFile = it.from
                )
            }
    }
}
