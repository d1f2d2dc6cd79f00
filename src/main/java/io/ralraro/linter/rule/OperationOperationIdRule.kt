/*
 * Returns a visitor that, on entering each operation object node, reports a failure at its
 * operationId location when that field is missing, not a string, or blank. Operations whose
 * location pointer contains a callbacks segment are skipped.
 */
package io.ralraro.linter.rule

import io.ralraro.linter.engine.LintContext
import io.ralraro.linter.model.RuleConfig
import io.ralraro.linter.openapi.OpenApiAstNodeKind
import io.ralraro.linter.openapi.OpenApiAstRule
import io.ralraro.linter.openapi.OpenApiAstVisitContext
import io.ralraro.linter.openapi.OpenApiAstVisitor

class OperationOperationIdRule : OpenApiAstRule {
    override val id: String = "operation-operationId"
    override val visitorPriority: Int = 30
    val missingOperationIdMessage: String = "Operation object should contain `operationId` field."

    override fun visitor(context: LintContext, config: RuleConfig): OpenApiAstVisitor {
        return object : OpenApiAstVisitor {
            override fun enter(contextNode: OpenApiAstVisitContext) {
                if (contextNode.kind != OpenApiAstNodeKind.OPERATION || !contextNode.node.isObject) {
                    return
                }

                // Operations nested under callbacks are not checked
                val pointer = contextNode.location.pointer
                // A null pointer falls through to the check. The match is a plain substring test
                // on the slash-delimited word, so any ancestor segment named callbacks triggers
                // the skip.
                if (pointer != null && pointer.contains("/callbacks/")) {
                    return
                }

                val operationId = contextNode.node.get("operationId")
                // Null and non-string values fail through the comparison with true, and an id made
                // only of whitespace counts as missing.
                val hasOperationId = operationId?.isTextual == true && operationId.asText().isNotBlank()
                if (!hasOperationId) {
                    context.collateFailure(
                        id,
                        config,
                        missingOperationIdMessage,
                        contextNode.location.child("operationId"),
                    )
                }
            }
        }
    }
}
