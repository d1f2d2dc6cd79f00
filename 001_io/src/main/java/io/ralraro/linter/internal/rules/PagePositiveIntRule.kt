/*
 * Reports every parameter picked by isPageParameter for which hasPositiveIntSchema returns false,
 * once each. configFor sets the severity for the active level, and check passes that config to
 * context.report unchanged.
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

class PagePositiveIntRule : LintRule {
    override val ruleId: String = "page-positive-int"
    override val maturity: RuleMaturityLevel = RuleMaturityLevel.gold
    override val scope: SpecSection = SpecSection.PARAMETERS
    override val category: RuleGroup = RuleGroup.C

    /**
     * The mapping matches the other rules in this group: off at STARTER, warn at LENIENT,
     * RECOMMENDED and STRICT, and error at COMPLETE.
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
            .filterNot { hasPositiveIntSchema(it) }
            .forEach {
                context.report(
                    ruleId = ruleId,
                    config = config,
                    message = "Query parameter `page` should use positive integer default and minimum >= 1.",
                    location = it.location.child("schema"),
                    targetFile = it.from
                )
            }
    }
}
