/*
 * Reports 201 responses whose headers include Location or Link. check scans each response
 * ComponentExtractor.responses finds, keeps only status code "201", and sends one report per
 * matching response to RuleReporter, pointing at its headers node.
 */
package io.ralraro.linter.internal.rules

import io.ralraro.linter.internal.api.LintContext
import io.ralraro.linter.internal.api.LintLevel
import io.ralraro.linter.internal.api.LintRule
import io.ralraro.linter.internal.api.RuleGroup
import io.ralraro.linter.internal.api.SpecSection
import io.ralraro.linter.internal.ast.ComponentExtractor
import io.ralraro.linter.internal.model.LintSeverity
import io.ralraro.linter.internal.model.RuleConfig
import io.ralraro.linter.internal.model.RuleMaturityLevel

internal class NoLinkLocationRule : LintRule {
    override val ruleId: String = "201-no-link-location"
    override val maturity: RuleMaturityLevel = RuleMaturityLevel.gold
    override val category: SpecSection = SpecSection.OPERATIONS
    override val scope: RuleGroup = RuleGroup.C
    /**
     * STARTER is off; LENIENT and COMPLETE report errors, while RECOMMENDED and STRICT only warn.
     */
    override fun configFor(level: LintLevel): RuleConfig {
        return when (level) {
            LintLevel.STARTER -> RuleConfig.SeverityOnly(LintSeverity.off)
            LintLevel.LENIENT -> RuleConfig.SeverityOnly(LintSeverity.error)
            LintLevel.RECOMMENDED -> RuleConfig.SeverityOnly(LintSeverity.warn)
            LintLevel.STRICT -> RuleConfig.SeverityOnly(LintSeverity.warn)
            LintLevel.COMPLETE -> RuleConfig.SeverityOnly(LintSeverity.error)
        }
    }

    override fun check(context: LintContext, config: RuleConfig) {
        ComponentExtractor.responses(context.spec).forEach { located ->
            if (located.statusCode == "201") {
                // A missing headers map becomes empty, so such a response is never reported.
                val headers = located.response.headers ?: emptyMap()
                // Header names are compared case-insensitively
                val hasLinkHeader = headers.keys.any { key -> key.equals("Location", ignoreCase = true) || key.equals("Link", ignoreCase = true) }
                // any stops at the first match, so a response with both "location" and "Link"
                // still yields a single report.
                if (hasLinkHeader) {
                    RuleReporter.report(context, ruleId, config, "201 responses should not define \u0060Location\u0060 or \u0060Link\u0060 headers.", located.location.child("headers"))
                }
            }
        }
    }
}
