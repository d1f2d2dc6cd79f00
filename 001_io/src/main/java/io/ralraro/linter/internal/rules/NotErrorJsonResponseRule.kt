/*
 * Flags successful responses that declare a problem+json media type. `check` walks every response
 * entry from `ComponentExtractor.responseEntries`. For status codes beginning with "2", it reports
 * once per response if any content key contains "problem+json", pointing at that response's
 * `content`.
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

class NotErrorJsonResponseRule : LintRule {
    override val ruleId: String = "not-error-json-response"
    override val maturity: RuleMaturityLevel = RuleMaturityLevel.gold
    override val category: SpecSection = SpecSection.OPERATIONS
    override val scope: RuleGroup = RuleGroup.C

    override fun defaultConfig(level: LintLevel): RuleConfig {
        return when (level) {
            LintLevel.STARTER -> RuleConfig.SeverityOnly(LintSeverity.off)
            // The rule is silent at STARTER, warns at the middle three levels and is an error only
            // at COMPLETE.
            LintLevel.LENIENT, LintLevel.RECOMMENDED, LintLevel.STRICT -> RuleConfig.SeverityOnly(LintSeverity.warn)
            LintLevel.COMPLETE -> RuleConfig.SeverityOnly(LintSeverity.error)
        }
    }

    override fun check(lintContext: LintContext, config: RuleConfig) {
        val responses = ComponentExtractor.responseEntries(lintContext.spec)
        for (entry in responses) {
            val statusCode = entry.statusCode
            // Missing content becomes an empty map, so a response with no content is never
            // reported.
            val content = entry.response.content ?: emptyMap<String, Any>()

            // Check if it's a 2xx response
            if (statusCode.startsWith("2")) {
                // Check for problem+json media type
                val hasProblemJson = content.keys.any { it.contains("problem+json") }
                if (hasProblemJson) {
                    RuleReporter.report(
                        lintContext,
                        ruleId,
                        config,
                        "2xx responses should not use `application/problem+json`.",
                        entry.location.child("content"),
                    )
                }
            }
        }
    }
}
