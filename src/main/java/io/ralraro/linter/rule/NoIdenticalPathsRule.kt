/*
 * Reports paths that turn into the same string once every `{...}` parameter is replaced by a
 * placeholder. Entries are taken in astPathEntries order. The first path for each normalized form
 * is remembered, and each later match is reported at its own location, naming the first one.
 */
package io.ralraro.linter.rule

import io.ralraro.linter.engine.LintContext
import io.ralraro.linter.engine.Rule
import io.ralraro.linter.model.RuleConfig

class NoIdenticalPathsRule : Rule {
    override val id = "no-identical-paths"

    override fun evaluate(context: LintContext, config: RuleConfig) {
        val seenPaths = linkedMapOf<String, String>()
        context.openApiServices.astPathEntries().forEach { entry ->
            // Paths differing only in parameter names normalize to the same key
            val normalizedPath = entry.path.replace(Regex("\\{.+?}"), "{VARIABLE}")
            val existing = seenPaths[normalizedPath]
            if (existing != null) {
                context.collateFailure(
                    id,
                    config,
                    "The path already exists which differs only by path parameter name(s): `$existing` and `${entry.path}`.",
                    entry.location,
                )
            } else {
                // Only the first path is stored, so a third duplicate is also reported against the
                // first rather than the second.
                seenPaths[normalizedPath] = entry.path
            }
        }
    }
}
