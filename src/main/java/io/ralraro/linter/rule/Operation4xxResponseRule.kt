/*
 * Returns a visitor that, on leaving each operation object node, reports a failure at its
 * responses location when that responses object has no key starting with 4. Operations without a
 * responses field, or whose responses value is not an object, are passed over with no failure.
 */
package io.ralraro.linter.rule

import io.ralraro.linter.engine.LintContext
import io.ralraro.linter.model.RuleConfig
import io.ralraro.linter.openapi.OpenApiAstNodeKind
import io.ralraro.linter.openapi.OpenApiAstRule
import io.ralraro.linter.openapi.OpenApiAstVisitContext
import io.ralraro.linter.openapi.OpenApiAstVisitor

class Operation4xxResponseRule : OpenApiAstRule {
    override val id: String = "operation-4xx-response"
    override val visitorPriority: Int = 90
    val missingClientErrorResponseMessage: String =
        "Operation must have at least one `4XX` response."

    override fun visitor(context: LintContext, config: RuleConfig): OpenApiAstVisitor {
        return object : OpenApiAstVisitor {
            override fun leave(contextNode: OpenApiAstVisitContext) {
                // Any node that is not an operation object returns at once, so one visitor
                // instance can see nodes of every kind.
                if (contextNode.kind != OpenApiAstNodeKind.OPERATION || !contextNode.node.isObject) {
                    return
                }

                val responses = contextNode.node.get("responses") ?: return
                if (!responses.isObject) {
                    return
                }

                // Keys are matched by their first character only, so 400, 404 and 4XX all count,
                // while default does not.
                val hasClientError = responses.fieldNames().asSequence().any { it.startsWith("4") }
                if (!hasClientError) {
                    context.collateFailure(
                        id,
                        config,
                        missingClientErrorResponseMessage,
                        contextNode.location.child("responses"),
                    )
                }
            }
        }
    }
}
