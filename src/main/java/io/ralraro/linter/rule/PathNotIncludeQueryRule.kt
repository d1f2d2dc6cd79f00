/*
 * Reports every path key that contains a question mark, at that path's location, with a fixed
 * message that points to query parameters. For example, "/items?limit=10" fails, as does any key
 * with "?" anywhere in it.
 */
package io.ralraro.linter.rule

import io.ralraro.linter.engine.LintContext
import io.ralraro.linter.engine.Rule
import io.ralraro.linter.model.RuleConfig

class PathNotIncludeQueryRule : Rule {
    override val id: String = "path-not-include-query"
    private val message = "Don't put query string items in the path, they belong in parameters with `in: query`."

    override fun evaluate(context: LintContext, config: RuleConfig) {
        context.openApiServices.astPathEntries()
            .filter { entry -> entry.path.contains("?") }
            .forEach { entry ->
                context.collateFailure(
                    ruleId = id,
                    ruleConfig = config,
                    defaultMessage = message,
                    location = entry.location
                )
            }
    }
}
