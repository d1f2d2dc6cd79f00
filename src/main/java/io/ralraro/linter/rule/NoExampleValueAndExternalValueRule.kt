/*
 * Reports an OpenAPI Example object that sets both `value` and `externalValue`. The visitor acts
 * only on EXAMPLE nodes that are JSON objects, and the failure points at the `value` field, with
 * referencedFrom naming where the example was reached from.
 */
package io.ralraro.linter.rule

import io.ralraro.linter.engine.LintContext
import io.ralraro.linter.model.RuleConfig
import io.ralraro.linter.openapi.OpenApiAstNodeKind
import io.ralraro.linter.openapi.OpenApiAstRule
import io.ralraro.linter.openapi.OpenApiAstVisitContext
import io.ralraro.linter.openapi.OpenApiAstVisitor

class NoExampleValueAndExternalValueRule : OpenApiAstRule {
    override val id = "no-example-value-and-externalValue"

    override fun visitor(context: LintContext, config: RuleConfig) =
        object : OpenApiAstVisitor {
            override fun enter(contextNode: OpenApiAstVisitContext) {
                if (contextNode.kind != OpenApiAstNodeKind.EXAMPLE || !contextNode.node.isObject) return
                // Only the presence of the keys is tested, so an explicit `value: null` alongside
                // `externalValue` is still reported.
                if (contextNode.node.has("value") && contextNode.node.has("externalValue")) {
                    context.collateFailure(
                        id,
                        config,
                        "Example object can have either `value` or `externalValue` fields.",
                        contextNode.location.child("value"),
                        contextNode.referencedFrom,
                    )
                }
            }
        }
}
