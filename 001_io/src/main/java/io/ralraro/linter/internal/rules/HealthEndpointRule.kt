/*
 * Reports a single finding at the document root unless the API has GET operations for both a
 * health path and a health info path. configFor maps each lint level to a severity. check keeps
 * only GET operations, tests their paths for the two suffixes, and passes any finding to
 * RuleReporter along with the config it was given.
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
import io.ralraro.linter.internal.model.SourceLocation
import io.swagger.v3.oas.models.PathItem

class HealthEndpointRule: LintRule {
    override val ruleKey: String = "health-endpoint"
    override val maturity: RuleMaturityLevel = RuleMaturityLevel.gold
    override val category: SpecSection = SpecSection.OPERATIONS
    override val scope: RuleGroup = RuleGroup.C

    /**
     * Only STARTER turns the rule off and only COMPLETE raises it to error; the three middle
     * levels warn.
     */
    override fun configFor(level: LintLevel): RuleConfig = when (level) {
        LintLevel.STARTER -> RuleConfig.SeverityOnly(LintSeverity.off)
        LintLevel.LENIENT -> RuleConfig.SeverityOnly(LintSeverity.warn)
        LintLevel.RECOMMENDED -> RuleConfig.SeverityOnly(LintSeverity.warn)
        LintLevel.STRICT -> RuleConfig.SeverityOnly(LintSeverity.warn)
        LintLevel.COMPLETE -> RuleConfig.SeverityOnly(LintSeverity.error)
    }

    override fun check(context: LintContext, config: RuleConfig) {
        val getOperations = context.api.operations.filter { it.method == PathItem.HttpMethod.GET }
        // trimEnd('/') lets "/api/health/" match, and endsWith accepts any prefix such as
        // "/v1/health" but rejects "/healthz"; "/health/info" does not end with "/health", so it
        // needs its own test below.
        val hasHealth = getOperations.any { operation -> operation.path.trimEnd('/').endsWith("/health") }
        val hasHealthInfo = getOperations.any { operation -> operation.path.trimEnd('/').endsWith("/health/info") }
        // One missing path or both give the same single report, never two.
        if (hasHealth && hasHealthInfo) return

        // "#/" points at the document root because no single operation is at fault.
        RuleReporter.report(context, ruleKey, config,
            "API should define GET `/health` and `/health/info` endpoints.",
            SourceLocation(context.api.source.path, "#/"))
    }
}
