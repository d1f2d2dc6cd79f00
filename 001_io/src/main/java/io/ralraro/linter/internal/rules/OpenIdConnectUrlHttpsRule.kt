/*
 * Checks each security scheme whose type is openIdConnect and reports a finding at its
 * openIdConnectUrl once the guards are passed. Such a scheme carries a single URL, so each scheme
 * yields at most one finding.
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

class OpenIdConnectUrlHttpsRule : LintRule {
    override val ruleId = "openid-connect-url-https-only"
    override val maturity = RuleMaturityLevel.platinum
    override val category = SpecSection.SECURITY
    override val source = RuleGroup.V

    /**
     * Off at STARTER, a warning at LENIENT, and an error at RECOMMENDED and above.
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
            val type = schemeNode.path("type").asText("").lowercase()
            if (type != "openidconnect") return@forEach
            val urlNode = schemeNode.path("openIdConnectUrl")
            // Absent, null or non-string URLs are not textual, and the check ends for this scheme
            // only.
            if (!urlNode.isTextual) return@forEach
            val url = urlNode.asText()
            if (url == null || isBlankValue(url) || url.startsWith("https://", ignoreCase = true)) return@forEach
            // Unlike the OAuth flow rules, the path goes straight from the scheme name to
            // openIdConnectUrl, with no flows segment.
            RuleReporter.report(
                context = context,
                ruleId = ruleId,
                config = config,
                message = "OpenID Connect discovery URLs should use HTTPS.",
                location = schemeLocation.child(schemeName).child("openIdConnectUrl")
            )
        }
    }
}
