/*
 * Reports each parameter picked by isPageSizeParameter that has no schema default. check runs the
 * context's parameters through the filter and passes every hit to context.report, with the config
 * that configFor chose for the level.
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

class PageSizeDefaultRule : LintRule {
    override val ruleId: String = "page-size-default"
    override val maturity: RuleMaturityLevel = RuleMaturityLevel.gold
    override val scope: SpecSection = SpecSection.PARAMETERS
    override val category: RuleGroup = RuleGroup.C

    /**
     * Every LintLevel has a branch, since the when has no else. STARTER disables the rule and
     * COMPLETE makes it an error.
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
            .filter { it.parameter.schema?.default == null }
            .forEach {
                context.report(
                    ruleId = ruleId,
                    config = config,
                    message = "Query parameter `page_size` should define a default value.",
                    location = it.location.child("schema").child("default"),
                    targetFile = it.from
                )
            }
    }
}
