/*
 * Flags paths that would match the same requests because they differ only in template segments.
 * Each path entry is compared with every path seen before it, and a failure is raised at the
 * current entry naming the first earlier path found ambiguous with it.
 */
package io.ralraro.linter.rule

import io.ralraro.linter.engine.LintContext
import io.ralraro.linter.engine.Rule
import io.ralraro.linter.model.RuleConfig

class NoAmbiguousPathsRule : Rule {
    override val id: String = "no-ambiguous-paths"

    override fun evaluate(context: LintContext, config: RuleConfig) {
        val seenPaths = mutableListOf<String>()

        context.openApiServices.astPathEntries().forEach { entry ->
            val currentPath = entry.path
            val ambiguousPath = seenPaths.firstOrNull { arePathsAmbiguous(it, currentPath) }

            if (ambiguousPath != null) {
                context.collateFailure(
                    id,
                    config,
                    "Paths should resolve unambiguously. Found two ambiguous paths: `$ambiguousPath` and `$currentPath`.",
                    entry.location,
                )
            }

            // Adding after the check keeps a path from matching itself, and every later path is
            // compared against it.
            seenPaths += currentPath
        }
    }

    private fun arePathsAmbiguous(firstPath: String, secondPath: String): Boolean {
        val firstSegments = firstPath.split('/')
        val secondSegments = secondPath.split('/')

        if (firstSegments.size != secondSegments.size) {
            return false
        }

        var templateCount1 = 0
        var templateCount2 = 0
        var literalSegmentsMatch = true

        firstSegments.indices.forEach { index ->
            val segment1 = firstSegments[index]
            val segment2 = secondSegments[index]
            // A template needs at least one character between the braces, so '{}' is compared as a
            // literal.
            val isTemplate1 = Regex("^\\{.+\\}$").matches(segment1)
            val isTemplate2 = Regex("^\\{.+\\}$").matches(segment2)

            if (isTemplate1 || isTemplate2) {
                if (isTemplate1) {
                    templateCount1 += 1
                }
                if (isTemplate2) {
                    templateCount2 += 1
                }
            } else if (segment1 != segment2) {
                literalSegmentsMatch = false
            }
        }

        // Example: '/a/{x}' and '/{y}/b' have one template each and equal literal pairs, so they
        // are ambiguous; '/users/{id}' and '/users/me' differ in template count, so they are not.
        return literalSegmentsMatch && templateCount1 == templateCount2
    }
}
