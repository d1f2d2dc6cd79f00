/*
 * Reports HTTP security schemes whose scheme is negotiate or oauth. apply takes the security
 * schemes from ResponseRuleHelpers as name, node and location triples, keeps those typed http, and
 * reports each forbidden scheme at the child of its location named after it. Severity is off at
 * STARTER, a warning at LENIENT, and an error from RECOMMENDED upward.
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

internal class NoInsecureHttpAuthSchemesRule : LintRule {
    override val ruleId: String = "no-insecure-http-auth-schemes"
    override val maturity: RuleMaturityLevel = RuleMaturityLevel.platinum
    override val category: SpecSection = SpecSection.SECURITY
    override val scope = RuleGroup.V

    override fun configFor(level: LintLevel): RuleConfig = when (level) {
        LintLevel.STARTER -> RuleConfig.SeverityOnly(LintSeverity.off)
        LintLevel.LENIENT -> RuleConfig.SeverityOnly(LintSeverity.warn)
        LintLevel.RECOMMENDED -> RuleConfig.SeverityOnly(LintSeverity.error)
        LintLevel.STRICT -> RuleConfig.SeverityOnly(LintSeverity.error)
        LintLevel.COMPLETE -> RuleConfig.SeverityOnly(LintSeverity.error)
    }

    override fun apply(context: LintContext, config: RuleConfig) {
        // Matching is exact after lowercasing, so a scheme such as "oauth2" or "OAuth " with a
        // trailing space does not match "oauth".
        val forbidden = setOf("negotiate", "oauth")
        ResponseRuleHelpers.securitySchemes(context).forEach { (name, node, location) ->
            val type = node.path("type").asText("").lowercase()
            if (type != "http") {
                return@forEach
            }
            val scheme = node.path("scheme").asText("").lowercase()
            // Basic is not in this set, so an http basic scheme is reported only by the
            // no-http-basic rule.
            if (scheme !in forbidden) {
                return@forEach
            }
            RuleReporter.report(
                context = context,
                ruleId = ruleId,
                config = config,
                message = "HTTP security schemes must not use insecure authentication methods (negotiate, oauth).",
                location = location.child(name)
            )
        }
    }
}
