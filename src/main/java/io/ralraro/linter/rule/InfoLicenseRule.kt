/*
 * Reports Info objects without a license field through an AST visitor. The visitor checks only
 * INFO nodes that are objects and carry no $ref, and raises one failure for each such node lacking
 * license.
 */
package io.ralraro.linter.rule

import io.ralraro.linter.engine.LintContext
import io.ralraro.linter.model.RuleConfig
import io.ralraro.linter.openapi.OpenApiAstNodeKind
import io.ralraro.linter.openapi.OpenApiAstRule
import io.ralraro.linter.openapi.OpenApiAstVisitContext
import io.ralraro.linter.openapi.OpenApiAstVisitor

class InfoLicenseRule : OpenApiAstRule {
    override val id: String = "info-license"
    override val visitorPriority: Int = 20

    override fun visitor(context: LintContext, config: RuleConfig): OpenApiAstVisitor {
        return object : OpenApiAstVisitor {
            override fun enter(contextNode: OpenApiAstVisitContext) {
                if (contextNode.kind != OpenApiAstNodeKind.INFO) return
                if (!contextNode.node.isObject) return
                if (contextNode.node.has("\$ref")) return
                if (contextNode.node.has("license")) return
                // The failure is placed at the Info object's own location rather than at a license
                // child path.
                context.collateFailure(
                    this@InfoLicenseRule.id,
                    config,
                    "Info object should contain `license` field.",
                    contextNode.location,
                )
            }
        }
    }
}
