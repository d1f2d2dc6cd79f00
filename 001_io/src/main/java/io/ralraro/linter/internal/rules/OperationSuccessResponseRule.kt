/*
 * Reports each indexed operation that declares responses but has no success response. `apply`
 * filters `context.index.operations` in two passes. The first drops operations with no response
 * codes, and the second keeps those where no code starts with "2". Each survivor is reported at
 * its `responses` child. The `countDefaultAsSuccess` option lets a `default` response count as
 * success. The preset severity is warn at STARTER and error at every other level.
 */
package io.ralraro.linter.internal.rules

import io.ralraro.linter.internal.api.LintContext
import io.ralraro.linter.internal.api.LintLevel
import io.ralraro.linter.internal.api.RuleGroup
import io.ralraro.linter.internal.api.SchemaAstRule
import io.ralraro.linter.internal.api.SpecSection
import io.ralraro.linter.internal.model.LintSeverity
import io.ralraro.linter.internal.model.RuleConfig
import io.ralraro.linter.internal.model.RuleMaturityLevel

class OperationSuccessResponseRule : SchemaAstRule {
    override val ruleName: String = "operation-2xx-response"
    override val maturity: RuleMaturityLevel = RuleMaturityLevel.silver
    override val scope: SpecSection = SpecSection.OPERATIONS
    override val category: RuleGroup = RuleGroup.R

    override fun presetConfig(level: LintLevel): RuleConfig {
        return when(level) {
            LintLevel.STARTER -> RuleConfig.SeverityOnly(LintSeverity.warn)
            LintLevel.LENIENT -> RuleConfig.SeverityOnly(LintSeverity.error)
            LintLevel.RECOMMENDED -> RuleConfig.SeverityOnly(LintSeverity.error)
            LintLevel.STRICT -> RuleConfig.SeverityOnly(LintSeverity.error)
            LintLevel.COMPLETE-> RuleConfig.SeverityOnly(LintSeverity.error)
        }
    }

    private val violationMessage = "Operation must have at least one `2XX` response."

    override fun apply(context: LintContext, config: RuleConfig) {
        // The option must be the boolean `true`. A missing key, or a string such as "true", leaves
        // it off.
        val countDefaultResponseAsSuccess = config.options["countDefaultAsSuccess"] == true
        // The first filter skips operations with an empty `responseCodes` list, so an operation
        // with no responses at all is never reported by this rule.
        context.index.operations
            .filter { operation -> operation.responseCodes.isNotEmpty() }
            .filter { operation ->
                operation.responseCodes.none { responseCode ->
                    // This is a prefix test, so "200", "204" and "2XX" all pass. For example,
                    // codes ["404", "default"] are reported unless the option is on, in which case
                    // `default` satisfies the check.
                    responseCode.startsWith("2") ||
                            (countDefaultResponseAsSuccess && responseCode == "default")
                }
            }
        .forEach { violatingOperation ->
            RuleReporter.report(
                context = context,
                ruleName = ruleName,
                config = config,
                message = violationMessage,
                location = violatingOperation.location.child("responses")
            )
        }
    }
}
