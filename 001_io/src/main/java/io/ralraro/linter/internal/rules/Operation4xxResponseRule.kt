/*
 * Flags OpenAPI operations whose responses map has no status key beginning with 4. The rule
 * exposes fixed metadata and a severity for each lint level through configFor. createVisitor
 * returns a visitor that inspects each operation node when the traversal leaves it, and hands any
 * finding, together with the config it was given, to report.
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

class Operation4xxResponseRule : SpecRule {
    override val ruleId: String = "operation-4xx-response"
    override val maturity: RuleMaturityLevel = RuleMaturityLevel.silver
    override val category: SpecSection = SpecSection.OPERATIONS
    override val scope: RuleGroup = RuleGroup.R
    override val weight: Int = 90
    private val message: String = "Operation must have at least one `4XX` response."

    /**
     * Severity is off at STARTER and LENIENT, warn at RECOMMENDED and STRICT, and error only at
     * COMPLETE. The when has no else branch and must be exhaustive over LintLevel, so a new level
     * has to be added here.
     */
    override fun configFor(level: LintLevel): RuleConfig {
        return when (level) {
            LintLevel.STARTER -> RuleConfig.SeverityOnly(LintSeverity.off)
            LintLevel.LENIENT -> RuleConfig.SeverityOnly(LintSeverity.off)
            LintLevel.RECOMMENDED -> RuleConfig.SeverityOnly(LintSeverity.warn)
            LintLevel.STRICT -> RuleConfig.SeverityOnly(LintSeverity.warn)
            LintLevel.COMPLETE -> RuleConfig.SeverityOnly(LintSeverity.error)
        }
    }

    override fun createVisitor(context: LintContext, config: RuleConfig): OpenApiAstVisitor {
        return object : OpenApiAstVisitor {
            override fun leave(visitContext: OpenApiAstVisitContext) {
                if (visitContext.kind != AstNodeKind.OPERATION || !visitContext.node.isObject) return

                // An operation with no responses field, or with a responses value that is not an
                // object, is skipped rather than reported.
                val responses = visitContext.node.get("responses") ?: return
                if (!responses.isObject) return

                // Any key starting with 4 counts, so 404, 400 and 4XX all pass. A map holding only
                // 200 and default yields a report.
                val has4xx = responses.fieldNames().asSequence().any { it.startsWith("4") }
                if (!has4xx) {
                    report(
                        context,
                        ruleId,
                        config,
                        message,
                        visitContext.location.child("responses")
                    )
                }
            }
        }
    }
}
