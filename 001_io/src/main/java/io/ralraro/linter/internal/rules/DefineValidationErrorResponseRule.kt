/*
 * Reports operations that give no client-error response for rejected input. apply iterates the
 * operation index rather than the location index and reads each operation's response codes. Any
 * operation that lacks 400, 422 and 4XX is passed to LintReporter.report, together with the
 * RuleConfig that configFor chose for the active level.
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

/**
 * Define-validation-error-response (category: operations, source: ralraro). Pure severity rule
 * (no options): reports every operation that doesn't document at least one of 400, 422,
 * or 4XX. Off at STARTER, warn from LENIENT to STRICT, error at COMPLETE.
 */
internal class DefineValidationErrorResponseRule : LintRule {
    override val ruleId: String = "define-validation-error-response"
    override val maturity: RuleMaturityLevel = RuleMaturityLevel.platinum
    override val category: SpecSection = SpecSection.OPERATIONS
    override val source: RuleGroup = RuleGroup.Ralraro

    /**
     * LENIENT, RECOMMENDED and STRICT share warn. The when has no else branch, so each LintLevel
     * must be listed.
     */
    override fun configFor(level: LintLevel): RuleConfig = when (level) {
        LintLevel.STARTER -> RuleConfig.SeverityOnly(LintSeverity.off)
        LintLevel.LENIENT -> RuleConfig.SeverityOnly(LintSeverity.warn)
        LintLevel.RECOMMENDED -> RuleConfig.SeverityOnly(LintSeverity.warn)
        LintLevel.STRICT -> RuleConfig.SeverityOnly(LintSeverity.warn)
        LintLevel.COMPLETE -> RuleConfig.SeverityOnly(LintSeverity.error)
    }

    override fun apply(context: LintContext, config: RuleConfig) {
        context.operationIndex().operations().forEach { operation ->
            val hasExpectedResponse = operation.getResponseCodes().any {
                it == "400" || it == "422" || it == "4XX"
            }
            if (!hasExpectedResponse) {
                // The report points at the operation's responses child, not at the operation as a
                // whole.
                LintReporter.report(
                    context = context,
                    ruleId = ruleId,
                    config = config,
                    message = "Operations should define one of `400`, `422`, or `4XX` responses.",
                    location = operation.getLocation().child("responses"),
                )
            }
        }
    }
}
