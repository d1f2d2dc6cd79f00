/*
 * Reports OpenAPI operation objects that lack a usable description. configFor maps each lint level
 * to a severity. createVisitor builds a visitor that checks every operation node as it is visited
 * and sends any finding through report with the config supplied by the caller.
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

class OperationDescriptionRule : SpecRule {
    override val ruleId: String = "operation-description"
    override val maturity: RuleMaturityLevel = RuleMaturityLevel.gold
    override val category: SpecSection = SpecSection.OPERATIONS
    override val scope: RuleGroup = RuleGroup.R
    override val weight: Int = 60
    private val message: String = "Operation object should contain `description` field."

    /**
     * Unlike the 4XX response rule, LENIENT already warns here. Only STARTER is off, and COMPLETE
     * raises the severity to error.
     */
    override fun configFor(level: LintLevel): RuleConfig {
        return when (level) {
            LintLevel.STARTER -> RuleConfig.SeverityOnly(LintSeverity.off)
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

                // The field counts only if it is a text node with a non-blank value. A missing
                // field, a number such as 5, or a string of spaces all give false.
                val hasDescription = visitContext.node.get("description")?.let { node ->
                    node.isTextual && node.asText().isNotBlank()
                } ?: false
                if (!hasDescription) {
                    // The location names the description child even when that field does not
                    // exist, so the finding points to where the field belongs.
                    report(
                        context,
                        ruleId,
                        config,
                        message,
                        visitContext.location.child("description")
                    )
                }
            }
        }
    }
}
