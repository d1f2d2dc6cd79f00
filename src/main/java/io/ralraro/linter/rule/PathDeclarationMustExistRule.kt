/*
 * Reports each path entry whose template contains the exact substring "{}", one failure per path
 * at that path's location. For example, "/users/{}/orders" fails, while "/users/{ }" passes.
 */
package io.ralraro.linter.rule

import io.ralraro.linter.engine.LintContext
import io.ralraro.linter.engine.Rule
import io.ralraro.linter.model.RuleConfig

class PathDeclarationMustExistRule : Rule {
    override val id: String = "path-declaration-must-exist"

    override fun evaluate(context: LintContext, config: RuleConfig) {
        context.openApiServices.astPathEntries()
            .filter { entry -> entry.path.contains("{}") }
            .forEach { entry ->
                context.collateFailure(
                    ruleId = id,
                    ruleConfig = config,
                    defaultMessage = "Path parameter declarations must be non-empty. `{}` is invalid.",
                    location = entry.location
                )
            }
    }
}
