/*
 * Requires a non-blank textual operationId on OpenAPI operations outside callbacks. The rule's
 * metadata and per-level severities are constant. createVisitor returns a visitor that, on each
 * visited operation node, skips callback operations by their JSON pointer, tests the operationId
 * field, and passes any finding with the supplied config to report.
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

class OperationIdRule : SpecRule {
    override val ruleId: String = "operation-operationId"
    override val maturity: RuleMaturityLevel = RuleMaturityLevel.silver
    override val category: SpecSection = SpecSection.OPERATIONS
    override val scope: RuleGroup = RuleGroup.R
    override val weight: Int = 30
    private val message: String = "Operation object should contain `operationId` field."

    /**
     * Of these operation rules, only this one warns from STARTER upward. Every level below
     * COMPLETE gives warn, and COMPLETE gives error.
     */
    override fun configFor(level: LintLevel): RuleConfig {
        return when (level) {
            LintLevel.STARTER -> RuleConfig.SeverityOnly(LintSeverity.warn)
            LintLevel.LENIENT -> RuleConfig.SeverityOnly(LintSeverity.warn)
            LintLevel.RECOMMENDED -> RuleConfig.SeverityOnly(LintSeverity.warn)
            LintLevel.STRICT -> RuleConfig.SeverityOnly(LintSeverity.warn)
            LintLevel.COMPLETE -> RuleConfig.SeverityOnly(LintSeverity.error)
        }
    }

    override fun createVisitor(context: LintContext, config: RuleConfig): OpenApiAstVisitor {
        return object : OpenApiAstVisitor {
            override fun enter(visitContext: OpenApiAstVisitContext) {
                if (visitContext.kind != AstNodeKind.OPERATION || !visitContext.node.isObject) return
                // Operations declared inside callbacks are not checked
                if (visitContext.location.pointer?.contains("/callbacks/") == true) return

                // An empty string, whitespace, or a non-text value such as a number fails in the
                // same way as a missing operationId.
                val hasOperationId = visitContext.node.get("operationId")?.let { operationId ->
                    operationId.isTextual && operationId.asText().isNotBlank()
                } ?: false
                if (!hasOperationId) {
                    report(
                        context,
                        ruleId,
                        config,
                        message,
                        visitContext.location.child("operationId")
                    )
                }
            }
        }
    }
}
