/*
 * Flags tag entries that lack a usable description, with one failure for each offending entry.
 */
package io.ralraro.linter.rule

import io.ralraro.linter.engine.LintContext
import io.ralraro.linter.engine.Rule
import io.ralraro.linter.model.RuleConfig

class TagDescriptionRule : Rule {
    override val id = "tag-description"
    private val message = "Tag should define a description."

    override fun evaluate(context: LintContext, config: RuleConfig) {
        // Null, empty and whitespace-only descriptions all fail, and each offending tag is
        // reported at its own location.
        context.openApiServices
            .astTagEntries()
            .filter { it.description.isNullOrBlank() }
            .forEach { context.collateFailure(id, config, message, it.location) }
    }
}
