/*
 * Reports HTTP security schemes whose scheme is basic or negotiate. apply takes the security
 * schemes from ResponseRuleHelpers as name, node and location triples. It skips any whose type is
 * not http and reports each remaining forbidden scheme at the child of its location named after
 * it. Severity is off at STARTER, a warning at LENIENT, and an error from RECOMMENDED upward.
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

internal class NoHttpBasicRule : LintRule {
    override val ruleId: String = "no-http-basic"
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
        // The entries are lowercase because both type and scheme are lowercased before comparison,
        // so "Basic" or "NEGOTIATE" still match.
        val forbidden = setOf("basic", "negotiate")
        ResponseRuleHelpers.securitySchemes(context).forEach { (name, node, location) ->
            val type = node.path("type").asText("").lowercase()
            if (type != "http") {
                return@forEach
            }
            // Negotiate is also forbidden by the insecure-auth-schemes rule, so one such scheme
            // can draw reports from both rules.
            val scheme = node.path("scheme").asText("").lowercase()
            if (scheme !in forbidden) {
                return@forEach
            }
            RuleReporter.report(
                context = context,
                ruleId = ruleId,
                config = config,
                message = "HTTP security schemes must not use basic or negotiate authentication.",
                location = location.child(name)
            )
        }
    }
}
