/*
 * Checks the response keys of path operations and reports each key that is neither "default" nor
 * all digits, at that key's location under responses.
 */
package io.ralraro.linter.rule

import io.ralraro.linter.engine.LintContext
import io.ralraro.linter.engine.OperationKind
import io.ralraro.linter.engine.Rule
import io.ralraro.linter.model.RuleConfig

class RalraroInvalidOperationStatusRule : Rule {
    override val id: String = "ralraro/invalid-operation-status"
    override fun evaluate(context: LintContext, config: RuleConfig) {
        context.openApi.operationEntries().forEach { entry ->
            if (entry.kind != OperationKind.PATH) return@forEach
            val responsesNode =
                context.openApiServices.rawNodeAt(entry.location)
                    ?.path("responses")
                    ?.takeIf { it.isObject }
                    ?: return@forEach
            responsesNode.fields().asSequence().forEach { (status, _) ->
                if (status == "default" || status.all(Char::isDigit)) return@forEach
                context.collateFailure(
                    id,
                    config,
                    "Expected status codes to be numbers or default, but \"$status\" was found, defaulting to 'default'",
                    entry.location.child("responses").child(status),
                )
            }
        }
    }
}
