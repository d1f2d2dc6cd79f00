/*
 * Reports Info objects that lack a contact field, as an AST rule whose visitor is called on each
 * node entered. The visitor returns early for any node kind other than INFO, for non-object nodes
 * and for objects holding $ref, so only inline Info objects reach reportMissingContact.
 */
package io.ralraro.linter.rule

import io.ralraro.linter.engine.LintContext
import io.ralraro.linter.model.RuleConfig
import io.ralraro.linter.openapi.OpenApiAstNodeKind
import io.ralraro.linter.openapi.OpenApiAstRule
import io.ralraro.linter.openapi.OpenApiAstVisitContext
import io.ralraro.linter.openapi.OpenApiAstVisitor

class InfoContactRule : OpenApiAstRule {
    override val id: String = "info-contact"
    override val visitorPriority: Int = 10

    override fun visitor(lintContext: LintContext, config: RuleConfig): OpenApiAstVisitor {
        return object : OpenApiAstVisitor {
            override fun enter(context: OpenApiAstVisitContext) {
                if (context.kind != OpenApiAstNodeKind.INFO) return
                if (!context.node.isObject) return
                if (context.node.has("\$ref")) return
                if (context.node.has("contact")) return
                reportMissingContact(lintContext, context, config)
            }
        }
    }

    /**
     * Points the failure at the contact child of the Info location, the path where the missing
     * field is expected.
     */
    private fun reportMissingContact(lintContext: LintContext, context: OpenApiAstVisitContext, config: RuleConfig) {
        lintContext.collateFailure(
            this@InfoContactRule.id,
            config,
            "Info object should contain `contact` field.",
            context.location.child("contact")
        )
    }
}
