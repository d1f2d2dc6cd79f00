/*
 * Flags a document whose tags are not in ascending name order, and reports once, at the first tag
 * that is out of place. `findUnsortedTagIndex` compares each name with a sorted copy of the names,
 * and `check` reports at that tag's location. The rule is off below the strict level.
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

internal class TagsAlphabeticalRule : LintRule {
    override val ruleId: String = "tags-alphabetical"
    override val maturity: RuleMaturityLevel = RuleMaturityLevel.gold
    override val section: SpecSection = SpecSection.METADATA
    override val group: RuleGroup = RuleGroup.R
    private val message = "The `tags` array should be in alphabetical order."

    override fun configFor(level: LintLevel): RuleConfig =
        when (level) {
            LintLevel.STARTER, LintLevel.LENIENT, LintLevel.RECOMMENDED -> RuleConfig.SeverityOnly(LintSeverity.off)
            LintLevel.STRICT -> RuleConfig.SeverityOnly(LintSeverity.warn)
            LintLevel.COMPLETE -> RuleConfig.SeverityOnly(LintSeverity.error)
        }

    override fun check(context: LintContext, config: RuleConfig) {
        val index = findUnsortedTagIndex(context)
        if (index >= 0) {
            // Only one problem is reported per document, however many tags are out of order.
            context.report(ruleId, config, message, context.document.tags[index].location)
        }
    }

    // Index of the first tag whose name differs from the sorted order, or -1 when all are sorted.
    private fun findUnsortedTagIndex(context: LintContext): Int {
        // A tag with no name is treated as an empty string, which sorts before every other name,
        // so a nameless tag that follows a named one is flagged.
        val names = context.document.tags.map { it.name ?: "" }
        // Natural `String` order is case-sensitive, so "Zoo" sorts before "apple".
        val sorted = names.sorted()
        // For names [a, c, b] the sorted copy is [a, b, c], so the first mismatch is index 1 and
        // the report points at "c". An empty or sorted list gives -1.
        return names.indices.firstOrNull { names[it] != sorted[it] } ?: -1
    }
}
