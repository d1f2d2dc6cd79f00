/*
 * Flags every path key that contains a question mark, since query items are meant to be declared
 * as parameters. Each matching path is reported once at its location with the fixed message.
 * Nothing beyond the path string is examined.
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

class PathNotIncludeQueryRule : LintRule {
    override val id: String = "path-not-include-query"
    override val maturity: RuleMaturityLevel = RuleMaturityLevel.baseline
    override val category: SpecSection = SpecSection.OPERATIONS
    override val level: RuleGroup = RuleGroup.R

    /**
     * The one message shared by every report of this rule.
     */
    private val message: String = "Don't put query string items in the path, they belong in parameters with `in: query`."

    /**
     * Unlike the neighbouring path rules, this one is never off. It warns under STARTER and is an
     * error at every other level.
     */
    override fun createConfig(lintLevel: LintLevel): RuleConfig =
        when (lintLevel) {
            LintLevel.STARTER -> RuleConfig.SeverityOnly(LintSeverity.warn)
            LintLevel.LENIENT -> RuleConfig.SeverityOnly(LintSeverity.error)
            LintLevel.RECOMMENDED -> RuleConfig.SeverityOnly(LintSeverity.error)
            LintLevel.STRICT -> RuleConfig.SeverityOnly(LintSeverity.error)
            LintLevel.COMPLETE -> RuleConfig.SeverityOnly(LintSeverity.error)
        }

    override fun check(context: LintContext, config: RuleConfig) {
        context.ast.paths
            .filter { path -> "?" in path.path }
            .forEach { path ->
                context.report(
                    ruleId = id,
                    config = config,
                    message = message,
                    location = path.location
                )
            }
    }
}
