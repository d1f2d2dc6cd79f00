/*
 * Flags schema objects that carry a `nullable` key but no `type` key. It does this through an AST
 * visitor that inspects each node as it is entered. The visitor skips nodes that are not schemas
 * or not objects, schemas holding a `$ref`, and schemas reached through a reference whose source
 * is the root document. The preset severity is error at COMPLETE, warn at STRICT and off at every
 * other level.
 */
package io.ralraro.linter.internal.rules

import io.ralraro.linter.internal.api.LintContext
import io.ralraro.linter.internal.api.LintLevel
import io.ralraro.linter.internal.api.RuleGroup
import io.ralraro.linter.internal.api.SpecSection
import io.ralraro.linter.internal.ast.AstNodeKind
import io.ralraro.linter.internal.ast.OpenApiAstVisitContext
import io.ralraro.linter.internal.ast.OpenApiAstVisitor
import io.ralraro.linter.internal.ast.SpecRule
import io.ralraro.linter.internal.model.LintSeverity
import io.ralraro.linter.internal.model.RuleConfig
import io.ralraro.linter.internal.model.RuleMaturityLevel

class NullableTypeSiblingRule : SpecRule {
    override val ruleId = "nullable-type-sibling"
    override val maturity = RuleMaturityLevel.baseline
    override val category = SpecSection.SCHEMA
    override val scope = RuleGroup.R

    override fun configFor(level: LintLevel): RuleConfig {
        return when(level) {
            LintLevel.COMPLETE -> RuleConfig.SeverityOnly(LintSeverity.error)
            LintLevel.STRICT -> RuleConfig.SeverityOnly(LintSeverity.warn)
            LintLevel.LENIENT,
            LintLevel.RECOMMENDED,
            LintLevel.STARTER-> RuleConfig.SeverityOnly(LintSeverity.off)
        }
    }

    override fun createVisitor(context: LintContext, config: RuleConfig): OpenApiAstVisitor {
        return object : OpenApiAstVisitor {
            override fun enter(visit: OpenApiAstVisitContext) {
                // Only object-shaped schema nodes have keys to test, so other nodes are ignored.
                if (visit.kind != AstNodeKind.SCHEMA || !visit.node.isObject) return

                val schema = visit.node
                // A schema holding `$ref` is skipped, so only inline definitions are checked for
                // the missing `type`.
                if (schema.has("\$ref")) return

                // Skip schemas reached through a reference whose source is the root document itself
                val reachedByRefIntoRoot = visit.refSite != null && visit.location.source.absoluteRef == context.ast.document.absoluteRef
                // Both conditions must hold to skip. A schema reached through a reference from
                // another source document is still checked, and so is any schema visited without a
                // reference site.
                if(reachedByRefIntoRoot) return

                // Only the presence of the key counts, so `nullable: false` without `type` is
                // still reported. The finding points at the `nullable` child rather than at the
                // schema itself.
                if (schema.has("nullable") && !schema.has("type")) {
                    context.problems.report(
                        ruleName = ruleId,
                        severity = RuleReporter.severityOf(config),
                        message = "The `type` field must be defined when the `nullable` field is used.",
                        location = visit.location.child("nullable")
                    )
                }
            }
        }
    }
}
