/*
 * Reports markdown text that contains a call to eval. check builds one regex and passes it, with
 * the message, to MarkdownRuleHelpers.check, which finds the fields and reports the matches.
 * Severity is off at STARTER, a warning from LENIENT to STRICT, and an error at COMPLETE.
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

internal class NoEvalInMarkdownRule : LintRule {
    override val ruleId: String = "no-eval-in-markdown"
    override val maturity: RuleMaturityLevel = RuleMaturityLevel.platinum
    override val category: SpecSection = SpecSection.METADATA
    override val scope = RuleGroup.S

    override fun configFor(level: LintLevel): RuleConfig = when (level) {
        LintLevel.STARTER -> RuleConfig.SeverityOnly(LintSeverity.off)
        LintLevel.LENIENT -> RuleConfig.SeverityOnly(LintSeverity.warn)
        LintLevel.RECOMMENDED -> RuleConfig.SeverityOnly(LintSeverity.warn)
        LintLevel.STRICT -> RuleConfig.SeverityOnly(LintSeverity.warn)
        LintLevel.COMPLETE -> RuleConfig.SeverityOnly(LintSeverity.error)
    }

    override fun check(context: LintContext, config: RuleConfig) {
        // The word boundary before eval keeps "medieval(" from matching. The \s* lets "eval ("
        // with spaces before the parenthesis match. The regex is rebuilt on each check call.
        val pattern = Regex("\\beval\\s*\\(")
        MarkdownRuleHelpers.check(context, config, ruleId, pattern, "Markdown fields must not include `eval(`.")
    }
}
