/*
 * Flags an OpenAPI document root that has no `servers` field, or whose `servers` is null or an
 * empty array. The visitor reacts only to the document node when it is a JSON object that is not a
 * `$ref`, and reports through collateFailure, pointing at `openapi` when the key is missing and at
 * `servers` otherwise.
 */
package io.ralraro.linter.rule

import io.ralraro.linter.engine.LintContext
import io.ralraro.linter.model.RuleConfig
import io.ralraro.linter.openapi.OpenApiAstNodeKind
import io.ralraro.linter.openapi.OpenApiAstRule
import io.ralraro.linter.openapi.OpenApiAstVisitContext
import io.ralraro.linter.openapi.OpenApiAstVisitor

class NoEmptyServersRule : OpenApiAstRule {
    override val id = "no-empty-servers"

    override fun visitor(context: LintContext, config: RuleConfig) =
        object : OpenApiAstVisitor {
            override fun enter(contextNode: OpenApiAstVisitContext) {
                if (contextNode.kind != OpenApiAstNodeKind.DOCUMENT || !contextNode.node.isObject) return
                if (contextNode.node.has("\$ref")) return
                // A missing key has no node of its own to point at, so the failure is placed on
                // the `openapi` field, and the return keeps the second check from adding another
                // message.
                if (!contextNode.node.has("servers")) {
                    context.collateFailure(
                        id,
                        config,
                        "Servers must be present.",
                        contextNode.location.child("openapi"),
                        contextNode.referencedFrom,
                    )
                    return
                }

                val servers = contextNode.node["servers"]
                // `&&` binds tighter than `||`, so the size check applies only to arrays, and a
                // `servers` value that is an object or a string is not reported here.
                if (servers == null || servers.isNull || servers.isArray && servers.size() == 0) {
                    context.collateFailure(
                        id,
                        config,
                        "Servers must be a non-empty array.",
                        contextNode.location.child("servers"),
                        contextNode.referencedFrom,
                    )
                }
            }
        }
}
