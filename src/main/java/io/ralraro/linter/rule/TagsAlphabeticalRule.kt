/*
 * Reports at most one failure, at the first tag whose name is out of sorted order.
 */
package io.ralraro.linter.rule

import io.ralraro.linter.engine.LintContext
import io.ralraro.linter.engine.Rule
import io.ralraro.linter.model.RuleConfig

class TagsAlphabeticalRule : Rule {
    override val id = "tags-alphabetical"
    private val message = "The `tags` array should be in alphabetical order."

    override fun evaluate(context: LintContext, config: RuleConfig) {
        // A result of -1 means the tags are already sorted, so nothing is reported.
        val index = findFirstUnsortedIndex(context).takeIf { it >= 0 } ?: return
        val entry = context.openApiServices.astTagEntries()[index]
        context.collateFailure(id, config, message, entry.location)
    }

    // Returns the first index where the tag name differs from its sorted position, or -1 if sorted.
    private fun findFirstUnsortedIndex(context: LintContext): Int {
        // Null names become empty strings and so sort first, and the comparison is case-sensitive.
        val names = context.openApiServices.astTagEntries().map { it.name ?: "" }
        val sorted = names.sorted()
        // For names [b, a, c], the sorted list is [a, b, c], so index 0 is the first mismatch.
        return names.indices.firstOrNull { names[it] != sorted[it] } ?: -1
    }
}
