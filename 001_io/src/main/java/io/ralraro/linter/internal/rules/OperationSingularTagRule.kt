/*
 * Flags every operation that lists more than one tag, reporting once per such operation at the
 * location of its `tags` entry. The rule is off for the starter, lenient and recommended levels,
 * warns under strict and errors under complete. Unlike the visitor-based rules, it reads the
 * already-built operation list straight from the context's AST in a single pass.
 */
package io.ralraro.linter.internal.rules

import io.ralraro.linter.internal.api.LintContext
import io.ralraro.linter.internal.api.LintLevel
import io.ralraro.linter.internal.api.LintRule
import io.ralraro.linter.internal.api.RuleGroup
import io.ralraro.linter.internal.api.SpecSection
import io.ralraro.linter.internal.model.LintSeverity
import io.ralraro.linter.internal.model.RuleConfig
import io.ralraro.linter.internal.model.RuleMaturityLevel

class OperationSingularTagRule : LintRule {
    override val ruleId: String = "operation-singular-tag"
    override val maturity: RuleMaturityLevel = RuleMaturityLevel.gold
    override val category: SpecSection = SpecSection.OPERATIONS
    override val level: RuleGroup = RuleGroup.R
    override fun getConfig(level: LintLevel): RuleConfig = when (level) {
        LintLevel.STARTER -> RuleConfig.SeverityOnly(LintSeverity.off)
        LintLevel.LENIENT -> RuleConfig.SeverityOnly(LintSeverity.off)
        LintLevel.RECOMMENDED -> RuleConfig.SeverityOnly(LintSeverity.off)
        LintLevel.STRICT -> RuleConfig.SeverityOnly(LintSeverity.warn)
        LintLevel.COMPLETE -> RuleConfig.SeverityOnly(LintSeverity.error)
    }

    override fun lint(context: LintContext, config: RuleConfig) {
        // Zero or one tag passes; an operation tagged [pets, store] has size 2 and yields exactly
        // one report, not one per extra tag.
        context.ast.operations.filter { it.tags.size > 1 }.forEach {
            RuleReporter.report(context, ruleId, config, "Operation `tags` object should have only one tag.", it.location.child("tags"))
        }
    }
}
