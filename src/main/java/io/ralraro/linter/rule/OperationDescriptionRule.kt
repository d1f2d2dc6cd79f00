/*
 * Returns a visitor that, on entering each operation object node, reports a failure at its
 * description location when description is absent, not a string, or blank.
 */
package io.ralraro.linter.rule

import io.ralraro.linter.engine.LintContext
import io.ralraro.linter.model.RuleConfig
import io.ralraro.linter.openapi.OpenApiAstNodeKind
import io.ralraro.linter.openapi.OpenApiAstRule
import io.ralraro.linter.openapi.OpenApiAstVisitContext
import io.ralraro.linter.openapi.OpenApiAstVisitor

class OperationDescriptionRule : OpenApiAstRule {
    override val id: String = "operation-description"
    override val visitorPriority: Int = 60
    val missingDescriptionMessage: String = "Operation object should contain `description` field."

    override fun visitor(context: LintContext, config: RuleConfig): OpenApiAstVisitor {
        return object : OpenApiAstVisitor {
            override fun enter(contextNode: OpenApiAstVisitContext) {
                if (contextNode.kind != OpenApiAstNodeKind.OPERATION || !contextNode.node.isObject) {
                    return
                }

                val description = contextNode.node.get("description")
                // Comparing with true turns a null node into false, and the smart cast then lets
                // asText run only on a textual node. A description of only spaces, or a number
                // such as 5, still fails.
                val hasDescription = description?.isTextual == true && description.asText().isNotBlank()
                if (!hasDescription) {
                    context.collateFailure(
                        id,
                        config,
                        missingDescriptionMessage,
                        contextNode.location.child("description"),
                    )
                }
            }
        }
    }
}
