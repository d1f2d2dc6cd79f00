/*
 * Flags successful responses that carry a body but declare no Content-Type header. check walks
 * each response from ComponentExtractor.responses, filters on status code and content, asks
 * HeaderHelper for the header and passes each miss to RuleReporter.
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

internal class ContentTypeResponseRule : LintRule {
    override val ruleId: String = "content-type-response"
    override val maturity: RuleMaturityLevel = RuleMaturityLevel.gold
    override val scope: SpecSection = SpecSection.OPERATIONS
    override val group: RuleGroup = RuleGroup.C
    /**
     * STARTER turns the rule off and only COMPLETE raises it to error; the other levels warn.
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
        // Status codes are compared as text, so "200" and a range key like "2XX" pass
        // startsWith("2"), while "204" is excluded only by exact match.
        ComponentExtractor.responses(context.spec).forEach { located ->
            val content = located.response.content ?: emptyMap()
            // Only 2xx responses other than 204 that carry a body are checked
            if (located.statusCode.startsWith("2") && located.statusCode != "204" && content.isNotEmpty()) {
                // A "201" with application/json content and no such header is reported at the
                // response's headers node.
                if (!HeaderHelper.hasHeader(located.response, "Content-Type")) {
                    RuleReporter.report(context, ruleId, config, "Successful responses with body should define \u0060Content-Type\u0060 header.", located.location.child("headers"))
                }
            }
        }
    }
}
