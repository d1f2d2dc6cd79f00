/*
 * Reports error responses whose body offers media types but not application/problem+json. check
 * takes each response ResponseLookup.errorResponses yields for the context and, when the media
 * type is absent, reports through RuleReporter at the response's content node.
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

internal class ErrorResponseMediaTypeRule : LintRule {
    override val ruleId: String = "error-response-media-type"
    override val maturity: RuleMaturityLevel = RuleMaturityLevel.gold
    override val scope: SpecSection = SpecSection.OPERATIONS
    override val group: RuleGroup = RuleGroup.C
    /**
     * Off at STARTER, error at COMPLETE, warn at the three levels between.
     */
    override fun getDefaultConfig(level: LintLevel): RuleConfig {
        return when (level) {
            LintLevel.STARTER -> RuleConfig.SeverityOnly(LintSeverity.off)
            LintLevel.LENIENT -> RuleConfig.SeverityOnly(LintSeverity.warn)
            LintLevel.RECOMMENDED -> RuleConfig.SeverityOnly(LintSeverity.warn)
            LintLevel.STRICT -> RuleConfig.SeverityOnly(LintSeverity.warn)
            LintLevel.COMPLETE -> RuleConfig.SeverityOnly(LintSeverity.error)
        }
    }

    override fun check(context: LintContext, config: RuleConfig) {
        ResponseLookup.errorResponses(context).forEach { located ->
            val content = located.response.content ?: emptyMap()
            // A null or empty content map is skipped. The media type must match a key exactly, so
            // content keyed only by "application/problem+json; charset=utf-8" or
            // "application/json" is reported.
            if (content.isNotEmpty() && "application/problem+json" !in content.keys) {
                RuleReporter.report(context, ruleId, config, "4xx and 5xx responses should use \u0060application/problem+json\u0060.", located.location.child("content"))
            }
        }
    }
}
