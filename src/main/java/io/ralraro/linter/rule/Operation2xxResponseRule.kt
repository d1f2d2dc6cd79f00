/*
 * Flags every operation whose declared response codes include none beginning with 2, reporting one
 * failure per such operation at the responses child of its location through the lint context.
 */
package io.ralraro.linter.rule

import io.ralraro.linter.engine.LintContext
import io.ralraro.linter.engine.Rule
import io.ralraro.linter.model.RuleConfig

class Operation2xxResponseRule : Rule {
    override val id: String = "operation-2xx-response"
    private val missingSuccessResponseMessage: String =
        "Operation must have at least one `2XX` response."

    override fun evaluate(context: LintContext, config: RuleConfig) {
        // Operations with no response codes are dropped here, so an empty response set raises
        // nothing from this rule.
        val entries = context.openApiServices
            .astOperationEntries()
            .filter { it.responseCodes.isNotEmpty() }

        entries
            .filter { entry -> entry.responseCodes.none { it.startsWith("2") } }
            .forEach { entry ->
                context.collateFailure(
                    id,
                    config,
                    missingSuccessResponseMessage,
                    entry.location.child("responses"),
                )
            }
    }
}
