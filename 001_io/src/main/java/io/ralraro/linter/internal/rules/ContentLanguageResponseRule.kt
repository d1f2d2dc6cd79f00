/*
 * Requires a Content-Language header on successful responses that return a body and already
 * declare headers. Each extracted response passes through a series of filters. Only responses that
 * survive all of them produce a report, which points at the response's headers.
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

class ContentLanguageResponseRule : LintRule {
    override val ruleId: String = "content-language-response"
    override val maturity: RuleMaturityLevel = RuleMaturityLevel.gold
    override val category: SpecSection = SpecSection.OPERATIONS
    override val code: RuleGroup = RuleGroup.C

    /**
     * Off only at STARTER; every other level reports as an error.
     */
    override fun configFor(level: LintLevel): RuleConfig {
        return when (level) {
            LintLevel.STARTER -> RuleConfig.SeverityOnly(severity = LintSeverity.off)
            LintLevel.LENIENT -> RuleConfig.SeverityOnly(severity = LintSeverity.error)
            LintLevel.RECOMMENDED -> RuleConfig.SeverityOnly(severity = LintSeverity.error)
            LintLevel.STRICT -> RuleConfig.SeverityOnly(severity = LintSeverity.error)
            LintLevel.COMPLETE -> RuleConfig.SeverityOnly(severity = LintSeverity.error)
        }
    }

    override fun check(context: LintContext, config: RuleConfig) {
        ComponentExtractor.extractResponses(context.document).forEach { entry ->
            val response = entry.response

            val content = response.content.orEmpty()
            // Status codes are matched as strings, so "200", "201" and a "2XX" range all pass,
            // while "default" and "404" are skipped.
            if (!entry.statusCode.startsWith("2")) return@forEach
            // A 204 response is exempt even when it declares content.
            if (entry.statusCode == "204") return@forEach
            if (content.isEmpty()) return@forEach

            val headers = response.headers.orEmpty()
            // A response with a body but no headers is not reported. For example, a "200" JSON
            // response declaring only X-Rate-Limit is flagged, but the same response without
            // headers is not.
            if (headers.isEmpty()) return@forEach
            if (HeaderHelper.hasHeader(response, "Content-Language")) return@forEach

            // The location points at the headers map, where a Content-Language entry would be
            // added.
            RuleReporter.report(
                context = context,
                ruleId = ruleId,
                config = config,
                message = "Successful responses with body and headers should define `Content-Language`.",
                location = entry.location.child("headers")
            )
        }
    }
}
