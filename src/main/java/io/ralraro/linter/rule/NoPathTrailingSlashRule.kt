/*
 * Reports every path key in the parsed document that ends with a slash, except the root path.
 */
package io.ralraro.linter.rule

import io.ralraro.linter.engine.LintContext
import io.ralraro.linter.engine.Rule
import io.ralraro.linter.model.RuleConfig

internal class NoPathTrailingSlashRule : Rule {
    override val id: String = "no-path-trailing-slash"

    override fun evaluate(context: LintContext, config: RuleConfig) {
        context.openApiServices.astPathEntries()
            .filter { it.path.length > 1 && it.path.endsWith("/") }
            .forEach { (path, location) ->
                context.collateFailure(
                    ruleId = id,
                    ruleConfig = config,
                    defaultMessage = "`$path` should not have a trailing slash.",
                    location = location
                )
            }
    }
}
