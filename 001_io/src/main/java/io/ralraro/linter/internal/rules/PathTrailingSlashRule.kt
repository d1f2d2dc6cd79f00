/*
 * Reports every path that ends in a slash, one problem per path, at that path entry's location.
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

internal class PathTrailingSlashRule : LintRule {
    override val ruleName: String = "no-path-trailing-slash"
    override val maturity: RuleMaturityLevel = RuleMaturityLevel.baseline
    override val category: SpecSection = SpecSection.OPERATIONS
    override val group: RuleGroup = RuleGroup.R

    /**
     * Warn at STARTER and error at every higher level.
     */
    override fun presetConfig(level: LintLevel): RuleConfig {
        return when (level) {
            LintLevel.STARTER -> RuleConfig.SeverityOnly(LintSeverity.warn)
            LintLevel.LENIENT -> RuleConfig.SeverityOnly(LintSeverity.error)
            LintLevel.RECOMMENDED -> RuleConfig.SeverityOnly(LintSeverity.error)
            LintLevel.STRICT -> RuleConfig.SeverityOnly(LintSeverity.error)
            LintLevel.COMPLETE -> RuleConfig.SeverityOnly(LintSeverity.error)
        }
    }

    override fun validate(
        context: LintContext,
        config: RuleConfig,
    ) {
        // The length check spares the root path, so "/" is skipped and "/users/" is reported; the
        // test reads path while the message shows rawPath.
        context.paths().entries().filter { it.path.length > 1 && it.path.endsWith("/") }.forEach { entry ->
            RuleReporter.report(context, ruleName, config, "`${entry.rawPath}` should not have a trailing slash.", entry.location)
        }
    }
}
