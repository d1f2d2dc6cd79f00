/*
 * Flags schemas that give both a bound and its exclusive counterpart as numbers. Instead of
 * validating directly, the rule supplies a visitor whose enter method is called for each AST node
 * and acts only on object nodes of kind SCHEMA. The maximum pair and the minimum pair are checked
 * independently, so one schema can produce two problems, each reported at the exclusive keyword.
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

internal class NumberRangeConstraintsRule : SpecRule {
    override val ruleName: String = "no-mixed-number-range-constraints"
    override val maturity: RuleMaturityLevel = RuleMaturityLevel.baseline
    override val category: SpecSection = SpecSection.SCHEMA
    override val group: RuleGroup = RuleGroup.R

    /**
     * Off at STARTER and LENIENT, warn at RECOMMENDED and STRICT, and error at COMPLETE.
     */
    override fun presetConfig(level: LintLevel): RuleConfig {
        return when (level) {
            LintLevel.STARTER -> RuleConfig.SeverityOnly(LintSeverity.off)
            LintLevel.LENIENT -> RuleConfig.SeverityOnly(LintSeverity.off)
            LintLevel.RECOMMENDED -> RuleConfig.SeverityOnly(LintSeverity.warn)
            LintLevel.STRICT -> RuleConfig.SeverityOnly(LintSeverity.warn)
            LintLevel.COMPLETE -> RuleConfig.SeverityOnly(LintSeverity.error)
        }
    }

    override fun createVisitor(
        context: LintContext,
        config: RuleConfig,
    ): OpenApiAstVisitor = object : OpenApiAstVisitor {
        override fun enter(visitContext: OpenApiAstVisitContext) {
            // Nodes of other kinds, and schemas that are not JSON objects such as a boolean
            // schema, are ignored.
            if (visitContext.kind != AstNodeKind.SCHEMA || !visitContext.node.isObject) {
                return
            }
            // Indexing a missing key gives null, which the safe calls below treat as not a number.
            val maximum = visitContext.node["maximum"]
            val exclusiveMaximum = visitContext.node["exclusiveMaximum"]
            // Both values must be numeric: {maximum: 10, exclusiveMaximum: 9} is reported, while
            // {maximum: 10, exclusiveMaximum: true} is not, because a boolean fails isNumber.
            if (maximum?.isNumber == true && exclusiveMaximum?.isNumber == true) {
                // Severity comes from the rule config; the location points at the exclusive
                // keyword, not at the schema node.
                context.problems().report(
                    ruleName = ruleName,
                    severity = RuleReporter.severityFor(config),
                    message = "Schema should not have both `maximum` and `exclusiveMaximum`. Use one or the other.",
                    location = visitContext.location.child("exclusiveMaximum"),
                )
            }
            val minimum = visitContext.node["minimum"]
            val exclusiveMinimum = visitContext.node["exclusiveMinimum"]
            // The same check for the lower bound, run whatever the maximum check found.
            if (minimum?.isNumber == true && exclusiveMinimum?.isNumber == true) {
                context.problems().report(
                    ruleName = ruleName,
                    severity = RuleReporter.severityFor(config),
                    message = "Schema should not have both `minimum` and `exclusiveMinimum`. Use one or the other.",
                    location = visitContext.location.child("exclusiveMinimum"),
                )
            }
        }
    }
}
