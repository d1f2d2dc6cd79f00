/*
 * Walks the oauth2 security schemes from collectSecuritySchemes and, flow by flow, reports a
 * finding located at each flow's authorizationUrl that gets past the guards. Scheme-level guards
 * run first, so a scheme of another type, or one without an object flows map, never reaches the
 * flow loop. A scheme with several flows can yield one finding per flow.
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

class OAuthAuthorizationUrlHttpsRule : LintRule {
    override val ruleId = "oauth-authorization-url-https-only"
    override val maturity = RuleMaturityLevel.platinum
    override val category = SpecSection.SECURITY
    override val source = RuleGroup.V

    /**
     * Off at STARTER, a warning at LENIENT, and an error from RECOMMENDED upward.
     */
    override fun getDefaultConfig(level: LintLevel): RuleConfig = when (level) {
        LintLevel.STARTER -> RuleConfig.SeverityOnly(LintSeverity.off)
        LintLevel.LENIENT -> RuleConfig.SeverityOnly(LintSeverity.warn)
        LintLevel.RECOMMENDED -> RuleConfig.SeverityOnly(LintSeverity.error)
        LintLevel.STRICT -> RuleConfig.SeverityOnly(LintSeverity.error)
        LintLevel.COMPLETE -> RuleConfig.SeverityOnly(LintSeverity.error)
    }

    override fun lint(context: LintContext, config: RuleConfig) {
        collectSecuritySchemes(context).forEach { (schemeName, schemeNode, schemeLocation) ->
            val location = schemeLocation.child(schemeName)
            // Lowercasing lets "OAuth2" match as well; a missing type reads as the empty default
            // and the scheme is dropped.
            val type = schemeNode.path("type").asText("").lowercase()
            if (type != "oauth2") return@forEach
            // When flows is absent, path returns a non-object node, so takeIf rejects it and the
            // scheme is skipped instead of failing.
            val flows = schemeNode.path("flows").takeIf { it.isObject } ?: return@forEach
            flows.properties().forEach { (flowName, flow) ->
                if (!flow.isObject) return@forEach
                val authorizationUrlNode = flow.path("authorizationUrl")
                if (!authorizationUrlNode.isTextual) return@forEach
                val authorizationUrl = authorizationUrlNode.asText()
                if (authorizationUrl == null || isBlankValue(authorizationUrl) || authorizationUrl.startsWith("https://", ignoreCase = true)) return@forEach
                RuleReporter.report(
                    context = context,
                    ruleId = ruleId,
                    config = config,
                    message = "OAuth authorization URLs should use HTTPS.",
                    location = location.child("flows").child(flowName).child("authorizationUrl")
                )
            }
        }
    }
}
