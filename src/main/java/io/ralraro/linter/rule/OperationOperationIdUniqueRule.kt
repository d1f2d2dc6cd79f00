/*
 * Reports operations whose non-blank operationId is shared with another operation. evaluate gets
 * groups of entries sharing an id from findDuplicateOperationIds, then raises one failure per
 * repeat through collateFailure.
 */
package io.ralraro.linter.rule

import io.ralraro.linter.engine.LintContext
import io.ralraro.linter.engine.Rule
import io.ralraro.linter.model.RuleConfig
import io.ralraro.linter.openapi.AstOperationEntry

class OperationOperationIdUniqueRule : Rule {
    override val id: String = "operation-operationId-unique"
    private val failureMessage = "Every operation must have a unique `operationId`."

    override fun evaluate(context: LintContext, config: RuleConfig) {
        // The failure location is the repeated entry's operationId field.
        findDuplicateOperationIds(context).forEach { duplicate ->
            // The first occurrence is accepted; every later one is reported.
            duplicate.entries.drop(1).forEach { entry ->
                context.collateFailure(
                    id,
                    config,
                    failureMessage,
                    entry.location.child("operationId")
                )
            }
        }
    }

    /**
     * Null or blank ids are dropped before grouping, so they never count as duplicates. groupBy
     * keeps the order of astOperationEntries, so the first entry in each list is the one accepted.
     * Example: ids a, b, a, a give one group for a with three entries, and so two failures.
     */
    private fun findDuplicateOperationIds(context: LintContext): List<DuplicateOperationId> {
        return context.openApiServices.astOperationEntries()
            .filter { !it.operationId.isNullOrBlank() }
            .groupBy { it.operationId!! }
            .filterValues { it.size > 1 }
            .map { (operationId, entries) -> DuplicateOperationId(operationId, entries) }
    }

    private data class DuplicateOperationId(
        val operationId: String,
        val entries: List<AstOperationEntry>
    )
}
