/*
 * Reports tag entries whose name repeats one seen earlier in astTagEntries order; the first
 * occurrence is never reported, and entries without a name are skipped.
 */
package io.ralraro.linter.rule

import io.ralraro.linter.engine.LintContext
import io.ralraro.linter.engine.Rule
import io.ralraro.linter.model.RuleConfig

class NoDuplicatedTagNamesRule : Rule {
    override val id: String = "no-duplicated-tag-names"

    override fun evaluate(context: LintContext, config: RuleConfig) {
        val tagNames = linkedSetOf<String>()

        context.openApiServices.astTagEntries().forEach { entry ->
            val name = entry.name ?: return@forEach
            // add returns false for a name already present, so the second, third and later repeats
            // each produce a failure.
            if (!tagNames.add(name)) {
                context.collateFailure(
                    id,
                    config,
                    "Duplicate tag name found: '$name'.",
                    entry.location,
                )
            }
        }
    }
}
