/*
 * Reports each tag whose name repeats an earlier tag's name in the spec's tag list. The rule is
 * off at the two lowest lint levels, warns at the middle two and errors at COMPLETE. The check
 * walks the tags in order, keeps every name seen so far in a set, and reports at the location of
 * the repeated tag.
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

class NoDuplicatedTagNamesRule : LintRule {
    override val ruleId = "no-duplicated-tag-names"
    override val maturity = RuleMaturityLevel.gold
    override val category = SpecSection.METADATA
    override val code = RuleGroup.R

    override fun presetConfig(level: LintLevel): RuleConfig {
        return when (level) {
            LintLevel.STARTER -> RuleConfig.SeverityOnly(LintSeverity.off)
            LintLevel.LENIENT -> RuleConfig.SeverityOnly(LintSeverity.off)
            LintLevel.RECOMMENDED -> RuleConfig.SeverityOnly(LintSeverity.warn)
            LintLevel.STRICT -> RuleConfig.SeverityOnly(LintSeverity.warn)
            LintLevel.COMPLETE -> RuleConfig.SeverityOnly(LintSeverity.error)
        }
    }

    override fun check(context: LintContext, config: RuleConfig) {
        // Set.add returns false for a name already present, so the first occurrence is never
        // reported but each later copy is: for tags named a, b, a, a there are two reports, at the
        // third and fourth tags.
        val seen = LinkedHashSet<String>()
        context.spec.tags.forEach { tag ->
            // Tags without a name are not compared
            val name = tag.name ?: return@forEach
            if (!seen.add(name)) {
                RuleReporter.report(
                    context = context,
                    ruleId = ruleId,
                    config = config,
                    message = "Duplicate tag name found: '$name'.",
                    location = tag.location,
                )
            }
        }
    }
}
