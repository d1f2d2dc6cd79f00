/*
 * Flags each operation whose tags list has more than one entry, reporting at its tags field.
 * Operations with no tags or with a single tag pass, and the tag values themselves are not
 * inspected.
 */
package io.ralraro.linter.rule

import io.ralraro.linter.engine.LintContext
import io.ralraro.linter.engine.Rule
import io.ralraro.linter.model.RuleConfig

class OperationSingularTagRule : Rule {
    override val id: String = "operation-singular-tag"

    override fun evaluate(context: LintContext, config: RuleConfig) {
        context.openApiServices.astOperationEntries()
            .filter { it.tags.size > 1 }
            .forEach { entry ->
                context.collateFailure(
                    id,
                    config,
                    "Operation `tags` object should have only one tag.",
                    entry.location.child("tags")
                )
            }
    }
}
