/*
 * Flags every operation whose non-blank operationId holds a character outside a fixed allowed set,
 * reporting at that operation's operationId field.
 */
package io.ralraro.linter.rule

import io.ralraro.linter.engine.LintContext
import io.ralraro.linter.engine.Rule
import io.ralraro.linter.model.RuleConfig

class OperationOperationIdUrlSafeRule : Rule {
    override val id: String = "operation-operationId-url-safe"
    /**
     * The anchored pattern admits only ASCII letters, digits and the listed punctuation. Example:
     * "get user" fails because of the space.
     */
    private val urlSafePattern = Regex("^[A-Za-z0-9\\-._~:/?#\\[\\]@!\\$&'()*+,;=]*$")

    override fun evaluate(context: LintContext, config: RuleConfig) {
        context.openApiServices.astOperationEntries()
            .mapNotNull { entry ->
                val operationId = entry.operationId
                // Null or blank ids are skipped, and the pair keeps the entry so its location is
                // available.
                if (operationId.isNullOrBlank()) null else entry to operationId
            }
            .filterNot { (_, operationId) -> operationId.matches(urlSafePattern) }
            .forEach { (entry, _) ->
                context.collateFailure(
                    id,
                    config,
                    "Operation `operationId` should not have URL invalid characters.",
                    entry.location.child("operationId")
                )
            }
    }
}
