/*
 * Checks that the HTTP method keys under each path appear in a fixed order, taken from a
 * configured "order" list or from the default verb list. For each path entry, the rule reads the
 * raw path node and lowercases its keys. It keeps the keys that are HTTP verbs and also appear in
 * the order. It then compares each adjacent pair of kept verbs by their index in that order.
 */
package io.ralraro.linter.rule

import io.ralraro.linter.engine.LintContext
import io.ralraro.linter.engine.Rule
import io.ralraro.linter.model.RuleConfig
import io.ralraro.linter.model.SourceLocation
import io.ralraro.linter.openapi.AstPathEntry

class PathHttpVerbsOrderRule : Rule {
    override val id: String = "path-http-verbs-order"
    private val httpVerbs = listOf("get", "head", "post", "put", "patch", "delete", "options", "query", "trace")

    override fun evaluate(context: LintContext, config: RuleConfig) {
        // If the option is missing or is not a list, the cast yields null and the default order is
        // used.
        val order = (config as? RuleConfig.Detailed)?.options?.get("order") as? List<String> ?: httpVerbs

        context.openApiServices.astPathEntries().forEach { entry ->
            val verbs = operationVerbsAt(context = context, pathEntry = entry)
                .filter { verb -> verb in order }

            // Each out-of-order adjacent pair is reported once, at the later verb; for example,
            // keys post then get under the default order give indexOf(get)=0 < indexOf(post)=2, so
            // a failure is reported at pointer ".../get".
            verbs.zipWithNext().forEach { (previous, next) ->
                if (order.indexOf(next) < order.indexOf(previous)) {
                    context.collateFailure(
                        ruleId = id,
                        ruleConfig = config,
                        defaultMessage = "Operation http verbs must be ordered.",
                        location = SourceLocation(
                            source = entry.location.source,
                            pointer = "${entry.location.pointer}/$next"
                        )
                    )
                }
            }
        }
    }

    private fun operationVerbsAt(context: LintContext, pathEntry: AstPathEntry): List<String> {
        // When no raw node is found at the path's location, there are no verbs and so no failures.
        val node = context.openApiServices.rawNodeAt(pathEntry.location) ?: return emptyList()
        return node.fields()
            .asSequence()
            .map { (key) -> key.lowercase() }
            .filter(::isHttpVerb)
            .toList()
    }

    private fun isHttpVerb(verb: String): Boolean {
        return verb in httpVerbs || verb == "query"
    }
}
