/*
 * Checks the GET success responses for paths ending in /health and /health/info. It reports any
 * response whose first media type is not application/health+json and points the report at that
 * response's content. Matching and response choice come from ResponseLookup.findGetResponse, so
 * each suffix checks only the first matching GET and its first 2xx response.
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

internal class HealthEndpointMediaTypeRule : LintRule {
    override val id: String = "health-endpoint-media-type"
    override val maturity: RuleMaturityLevel = RuleMaturityLevel.gold
    override val scope: SpecSection = SpecSection.OPERATIONS
    override val target: RuleGroup = RuleGroup.C

    override fun defaultConfig(level: LintLevel): RuleConfig =
        when (level) {
            // Off at starter level, a warning at the three middle levels, and an error at
            // complete.
            LintLevel.STARTER -> RuleConfig.SeverityOnly(severity = LintSeverity.off)
            LintLevel.LENIENT -> RuleConfig.SeverityOnly(severity = LintSeverity.warn)
            LintLevel.RECOMMENDED -> RuleConfig.SeverityOnly(severity = LintSeverity.warn)
            LintLevel.STRICT -> RuleConfig.SeverityOnly(severity = LintSeverity.warn)
            LintLevel.COMPLETE -> RuleConfig.SeverityOnly(severity = LintSeverity.error)
        }

    override fun checkRule(
        context: LintContext,
        config: RuleConfig,
    ) {
        listOf("/health", "/health/info").forEach { pathSuffix ->
            val response = ResponseLookup.findGetResponse(context, pathSuffix) ?: return@forEach
            val mediaType = (response.response.content ?: emptyMap()).keys.firstOrNull()
            // A response without content is not reported, so a success response with no body
            // passes. By contrast, application/json under /api/health is reported.
            if (mediaType == null || mediaType == "application/health+json") return@forEach

            RuleReporter.report(
                context = context,
                ruleId = id,
                config = config,
                message = "Health endpoint success response should use `application/health+json`.",
                location = response.location.child("content"),
            )
        }
    }
}
