/*
 * Flags page parameters whose schema declares no default value. Severity is off at STARTER, a
 * warning through STRICT, and an error at COMPLETE.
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

class PageDefaultValueRule : LintRule {
    override val ruleId = "page-default-value-defined"
    override val maturity = RuleMaturityLevel.gold
    override val category = SpecSection.PARAMETERS
    override val scope = RuleGroup.C

    override fun configFor(level: LintLevel): RuleConfig =
        when (level) {
            LintLevel.STARTER -> RuleConfig.SeverityOnly(LintSeverity.off)
            LintLevel.LENIENT,
            LintLevel.RECOMMENDED,
            LintLevel.STRICT -> RuleConfig.SeverityOnly(LintSeverity.warn)
            LintLevel.COMPLETE -> RuleConfig.SeverityOnly(LintSeverity.error)
        }

    override fun validate(context: LintContext, config: RuleConfig) {
        // An entry with no schema also counts as having no default, because the ?. chain yields
        // null. Each reported entry is located at schema/default under the parameter and keeps its
        // from site.
        filterPageParams(context, ::isPageParam).filter { it.parameter.schema?.default == null }.forEach { entry ->
            RuleReporter.report(
                context = context,
                ruleId = ruleId,
                config = config,
                message = "Query parameter `page` should define a default value.",
                location = entry.location.child("schema").child("default"),
                referencedFrom = entry.from,
            )
        }
    }
}
