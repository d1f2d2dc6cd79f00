/*
 * Reports each parameter picked by isPageSizeParameter whose schema does not pass
 * hasPositiveIntSchema. It calls the same helper as PagePositiveIntRule, so changing that helper
 * changes both rules.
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

class PageSizePositiveIntRule : LintRule {
    override val ruleId: String = "page-size-positive-int"
    override val maturity: RuleMaturityLevel = RuleMaturityLevel.gold
    override val scope: SpecSection = SpecSection.PARAMETERS
    override val category: RuleGroup = RuleGroup.C

    /**
     * The when must stay exhaustive over LintLevel. STARTER turns the rule off, and only COMPLETE
     * reports an error.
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
            .filterNot { hasPositiveIntSchema(it) }
            .forEach {
                context.report(
                    ruleId = ruleId,
                    config = config,
                    message = "Query parameter `page_size` should use positive integer default and minimum >= 1.",
                    location = it.location.child("schema"),
                    targetFile = it.from
                )
            }
    }
}
