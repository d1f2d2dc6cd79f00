/*
 * Flags each parameter picked by isPageSizeParameter whose required flag is explicitly true. check
 * filters the context's parameters and calls context.report once per match, with the severity that
 * configFor assigned to the level.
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

class PageSizeOptionalRule : LintRule {
    override val ruleId: String = "page-size-optional"
    override val maturity: RuleMaturityLevel = RuleMaturityLevel.gold
    override val scope: SpecSection = SpecSection.PARAMETERS
    override val category: RuleGroup = RuleGroup.C

    /**
     * With no else, adding a LintLevel forces a new branch here. The rule is off at STARTER, warns
     * through STRICT and is an error at COMPLETE.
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
            .filterParameters(::isPageSizeParameter)
            .filter { it.parameter.required == true }
            .forEach {
                context.report(
                    ruleId = ruleId,
                    config = config,
                    message = "Query parameter `page_size` should be optional.",
                    location = it.location.child("required"),
                    targetFile = it.from
                )
            }
    }
}
