/*
 * Checks operations during an AST walk instead of iterating over entries. visitor returns a
 * visitor whose enter raises a failure when an operation object lacks a usable summary.
 */
package io.ralraro.linter.rule

import io.ralraro.linter.engine.LintContext
import io.ralraro.linter.model.RuleConfig
import io.ralraro.linter.openapi.OpenApiAstNodeKind
import io.ralraro.linter.openapi.OpenApiAstRule
import io.ralraro.linter.openapi.OpenApiAstVisitContext
import io.ralraro.linter.openapi.OpenApiAstVisitor

class OperationSummaryRule : OpenApiAstRule {
    override val id: String = "operation-summary"
    override val visitorPriority: Int = 50
    private val summaryMessage = "Operation object should contain `summary` field."

    override fun visitor(context: LintContext, config: RuleConfig): OpenApiAstVisitor = object : OpenApiAstVisitor {
        override fun enter(contextNode: OpenApiAstVisitContext) {
            // Nodes of other kinds, and operation nodes that are not objects, are skipped without
            // a failure.
            if (contextNode.kind != OpenApiAstNodeKind.OPERATION || !contextNode.node.isObject) return
            val summary = contextNode.node.get("summary")
            // A missing summary fails, as does a non-text value such as a number, or whitespace
            // only. The location names the summary child even when it is absent.
            if (summary == null || !summary.isTextual || summary.asText().isBlank()) {
                context.collateFailure(id, config, summaryMessage, contextNode.location.child("summary"))
            }
        }
    }
}
