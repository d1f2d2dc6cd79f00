/*
 * Scans each oauth2 security scheme and reports one finding per flow at that flow's tokenUrl once
 * the guards below are passed. The scheme type and the flows map are checked before any flow is
 * visited, so schemes of other kinds cost a single comparison.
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

class OAuthTokenUrlHttpsRule : LintRule {
    override val ruleId = "oauth-token-url-https-only"
    override val maturity = RuleMaturityLevel.platinum
    override val category = SpecSection.SECURITY
    override val source = RuleGroup.V

    /**
     * Off at STARTER, warn at LENIENT, and error at RECOMMENDED, STRICT and COMPLETE.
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
            // The type is compared case-insensitively; schemes such as apiKey or http end here.
            val type = schemeNode.path("type").asText("").lowercase()
            if (type != "oauth2") return@forEach
            val flows = schemeNode.path("flows").takeIf { it.isObject } ?: return@forEach
            // Each entry pairs a flow name, such as password or clientCredentials, with its node,
            // and the name becomes a segment of the reported path.
            flows.properties().forEach { (flowName, flow) ->
                if (!flow.isObject) return@forEach
                val tokenUrlNode = flow.path("tokenUrl")
                // A tokenUrl that is absent, numeric or an object is not text, and that flow is
                // passed over.
                if (!tokenUrlNode.isTextual) return@forEach
                val tokenUrl = tokenUrlNode.asText()
                if (tokenUrl == null || isBlankValue(tokenUrl) || tokenUrl.startsWith("https://", ignoreCase = true)) return@forEach
                // For scheme "oauth" and flow "password", the path ends in the segments oauth,
                // flows, password, tokenUrl.
                RuleReporter.report(
                    context = context,
                    ruleId = ruleId,
                    config = config,
                    message = "OAuth token URLs should use HTTPS.",
                    location = location.child("flows").child(flowName).child("tokenUrl")
                )
            }
        }
    }
}
