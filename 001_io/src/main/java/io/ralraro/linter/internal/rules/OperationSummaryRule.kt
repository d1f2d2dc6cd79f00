/*
 * Reports operations whose `summary` is missing, not a string, or blank. The rule supplies a
 * severity per lint level and a factory for a visitor. The visitor acts only when it enters an
 * OPERATION node that is a JSON object. It reports through RuleReporter with the rule's id and
 * config, pointing at the operation's `summary` child location even when that key is absent.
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

class OperationSummaryRule : SpecRule {
    override val ruleId: String = "operation-summary"
    override val maturity: RuleMaturityLevel = RuleMaturityLevel.silver
    override val category: SpecSection = SpecSection.OPERATIONS
    override val level: RuleGroup = RuleGroup.R
    override val weight: Int = 50

    private val message = "Operation object should contain `summary` field."

    /**
     * Warns at the starter and lenient levels and errors from recommended upward.
     */
    override fun getConfig(level: LintLevel): RuleConfig = when (level) {
        LintLevel.STARTER -> RuleConfig.SeverityOnly(LintSeverity.warn)
        LintLevel.LENIENT -> RuleConfig.SeverityOnly(LintSeverity.warn)
        LintLevel.RECOMMENDED -> RuleConfig.SeverityOnly(LintSeverity.error)
        LintLevel.STRICT -> RuleConfig.SeverityOnly(LintSeverity.error)
        LintLevel.COMPLETE -> RuleConfig.SeverityOnly(LintSeverity.error)
    }

    override fun createVisitor(
        context: LintContext,
        config: RuleConfig
    ): OpenApiAstVisitor = OperationSummaryVisitor(context, config)

    /**
     * Inner so it can read the enclosing rule's `ruleId` and `message` without copying them in.
     */
    private inner class OperationSummaryVisitor(
        private val lintContext: LintContext,
        private val config: RuleConfig
    ) : OpenApiAstVisitor {
        override fun enter(context: OpenApiAstVisitContext) {
            // Operation nodes that are not objects are skipped, so a malformed operation draws no
            // report from this rule.
            if (context.kind != AstNodeKind.OPERATION || !context.node.isObject) return
            val summary = context.node.get("summary")
            // Only non-blank text passes: a summary of "   " or the number 5 is reported just like
            // a missing one.
            if (summary != null && summary.isTextual && summary.asText().isNotBlank()) return
            RuleReporter.report(
                lintContext,
                ruleId,
                config,
                message,
                context.location.child("summary")
            )
        }
    }
}
