/*
 * Reports path keys whose literal segments contain an HTTP method name. findHttpVerb drops blank
 * segments and whole `{param}` segments, then tests the rest by substring or, when the
 * `splitIntoWords` option is true, by whole words. Only the first verb found in a path is
 * reported.
 */
package io.ralraro.linter.rule

import io.ralraro.linter.engine.LintContext
import io.ralraro.linter.engine.Rule
import io.ralraro.linter.model.RuleConfig

class NoHttpVerbsInPathsRule : Rule {
    override val id = "no-http-verbs-in-paths"

    private val httpVerbs = listOf("get", "head", "post", "put", "patch", "delete", "options", "trace")
    /**
     * Only a segment that is entirely a parameter, such as `{id}`, is removed; `user{id}` is still
     * checked.
     */
    private val pathParamRegex = Regex("\\{[^}]+}")

    override fun evaluate(context: LintContext, config: RuleConfig) {
        // The option applies only for a Detailed config whose value is the Boolean true; anything
        // else falls back to substring matching.
        val splitIntoWords = (config as? RuleConfig.Detailed)?.options?.get("splitIntoWords") == true
        context.openApiServices.astPathEntries().forEach { entry ->
            val foundVerb = findHttpVerb(entry.path, splitIntoWords) ?: return@forEach
            context.collateFailure(
                id,
                config,
                "path `${entry.path}` should not contain http verb $foundVerb",
                entry.location,
            )
        }
    }

    private fun findHttpVerb(path: String, splitIntoWords: Boolean): String? {
        val segments = path.split('/')
            .filter { it.isNotBlank() }
            .filterNot(pathParamRegex::matches)

        segments.forEach { segment ->
            val matchedVerb = if (splitIntoWords) {
                // Split camelCase/PascalCase boundaries as well as '-' and '_' into separate words
                val words = segment.split(Regex("(?<=[A-Z])(?=[A-Z][a-z])|(?<=[a-z0-9])(?=[A-Z])|[-_]"))
                    .filter { it.isNotBlank() }
                    .map { it.lowercase() }
                httpVerbs.firstOrNull { it in words }
            } else {
                val lowerSegment = segment.lowercase()
                // Substring mode also matches inside longer words: `/budgets` contains "get" and
                // is reported, while whole-word mode would leave "budgets" unmatched.
                httpVerbs.firstOrNull { lowerSegment.contains(it) }
            }

            if (matchedVerb != null) return matchedVerb
        }
        return null
    }
}
