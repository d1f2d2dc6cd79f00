/*
 * Flags every extracted response that carries a body but declares no Content-Type header, and
 * skips 204 responses. Each report points at the response's headers location, which is where the
 * header would be added.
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

internal class ResponseContentTypeHeaderRule : LintRule {
    override val id: String = "header-required-for-content-type-response"
    override val maturity: RuleMaturityLevel = RuleMaturityLevel.gold
    override val scope: SpecSection = SpecSection.OPERATIONS
    override val target: RuleGroup = RuleGroup.C

    /**
     * Off at starter level, a warning at the three middle levels, and an error only at complete.
     */
    override fun defaultConfig(level: LintLevel): RuleConfig =
        when (level) {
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
        ComponentExtractor.extractResponses(context.spec).forEach { responseEntry ->
            val content = responseEntry.response.content ?: emptyMap()
            // For example, a 200 with application/json content and no headers is reported, while a
            // 204 is skipped even if it lists content.
            if (responseEntry.statusCode != "204" && content.isNotEmpty()) {
                if (!HeaderHelper.hasHeader(responseEntry.response, "Content-Type")) {
                    RuleReporter.report(
                        context = context,
                        ruleId = id,
                        config = config,
                        message = "Responses with body should define `Content-Type` header.",
                        location = responseEntry.location.child("headers"),
                    )
                }
            }
        }
    }
}
