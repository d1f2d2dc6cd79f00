/*
 * Flags path segments that look singular. The visitor records at most one offending segment per
 * path item when it enters that node, and reports everything it recorded only when it leaves the
 * document node. Options come from a detailed rule config: ignoreLastPathSegment drops the final
 * segment, and exceptions lists segment names that are accepted as they are. For
 * "/users/{id}/profile" the segments are users, {id} and profile; the template is skipped and
 * users ends in s, so profile is reported.
 */
package io.ralraro.linter.rule

import io.ralraro.linter.engine.LintContext
import io.ralraro.linter.model.RuleConfig
import io.ralraro.linter.openapi.OpenApiAstNodeKind
import io.ralraro.linter.openapi.OpenApiAstRule
import io.ralraro.linter.openapi.OpenApiAstVisitContext
import io.ralraro.linter.openapi.OpenApiAstVisitor

class PathSegmentPluralRule : OpenApiAstRule {
    override val id: String = "path-segment-plural"
    override val visitorPriority: Int = 100
    override val leavePriority: Int = -100

    private val irregularPlurals = setOf(
        "men",
        "women",
        "children",
        "people",
        "teeth",
        "feet",
        "geese",
        "mice",
    )

    override fun visitor(context: LintContext, config: RuleConfig): OpenApiAstVisitor {
        val options = (config as? RuleConfig.Detailed)?.options ?: emptyMap()
        // Only a Boolean true turns this on; a string such as "true" leaves it off.
        val ignoreLastPathSegment = options["ignoreLastPathSegment"] == true
        val exceptions = (options["exceptions"] as? List<*>)
            ?.mapNotNull { it?.toString() }
            ?: emptyList()

        return object : OpenApiAstVisitor {
            // Filled by enter and drained in leave, so failures are reported only once the
            // traversal leaves the document node.
            private val failures = mutableListOf<Pair<String, OpenApiAstVisitContext>>()

            override fun enter(contextNode: OpenApiAstVisitContext) {
                if (contextNode.kind != OpenApiAstNodeKind.PATH_ITEM) {
                    return
                }

                val path = contextNode.key.orEmpty()
                val segments = path.removePrefix("/").split("/")
                    .filter { it.isNotBlank() }
                    .toMutableList()
                if (ignoreLastPathSegment && segments.isNotEmpty()) {
                    segments.removeAt(segments.lastIndex)
                }

                val candidates = segments.filterNot { segment ->
                    segment.matches(Regex("^\\{.+}$")) || segment in exceptions
                }
                // The first segment that fails the check is the only one reported for a path.
                val singular = candidates.firstOrNull { needsPlural(it) } ?: return
                failures.add(singular to contextNode)
            }

            override fun leave(contextNode: OpenApiAstVisitContext) {
                if (contextNode.kind != OpenApiAstNodeKind.DOCUMENT) {
                    return
                }

                failures.forEach { (segment, segmentContext) ->
                    context.collateFailure(
                        ruleId = id,
                        ruleConfig = config,
                        defaultMessage = "path segment `$segment` should be plural.",
                        location = segmentContext.location
                    )
                }
            }
        }
    }

    private fun needsPlural(word: String): Boolean {
        if (word.length <= 1) {
            return false
        }
        val lower = word.lowercase()
        if (lower in irregularPlurals) {
            return false
        }
        // This test uses the original word, so it is case-sensitive, while the irregular list is
        // matched in lower case.
        if (word.endsWith("s")) {
            return false
        }
        // Segments with no letters at all, such as "123", are never reported.
        return word.any { it.isLetter() }
    }
}
