/*
 * Flags any path key that contains two slashes in a row. Each offending path gives one report at
 * the path's own location, and the message quotes the path. No other spec content is inspected.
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

class PathNoDuplicateSlashRule : LintRule {
    override val id: String = "path-no-duplicate-slash"
    override val maturity: RuleMaturityLevel = RuleMaturityLevel.gold
    override val category: SpecSection = SpecSection.OPERATIONS
    override val level: RuleGroup = RuleGroup.C

    /**
     * Only STARTER turns the rule off. LENIENT through STRICT warn, and COMPLETE makes it an
     * error.
     */
    override fun createConfig(lintLevel: LintLevel): RuleConfig =
        when (lintLevel) {
            LintLevel.STARTER -> RuleConfig.SeverityOnly(LintSeverity.off)
            LintLevel.LENIENT -> RuleConfig.SeverityOnly(LintSeverity.warn)
            LintLevel.RECOMMENDED -> RuleConfig.SeverityOnly(LintSeverity.warn)
            LintLevel.STRICT -> RuleConfig.SeverityOnly(LintSeverity.warn)
            LintLevel.COMPLETE -> RuleConfig.SeverityOnly(LintSeverity.error)
        }

    override fun check(context: LintContext, config: RuleConfig) {
        context.ast.paths
            .filter { path -> "//" in path.path }
            .forEach { path ->
                context.report(
                    ruleId = id,
                    config = config,
                    message = "`${path.path}` should not contain duplicate slashes.",
                    location = path.location
                )
            }
    }
}
