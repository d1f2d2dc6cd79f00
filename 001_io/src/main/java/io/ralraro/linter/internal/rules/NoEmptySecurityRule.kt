/*
 * Flags operations whose security is declared as an empty array, which the message treats as a
 * public API. The operation path is first normalized, and health-check paths are skipped. The raw
 * node at the operation's location is then read. Only a security key that is present and holds an
 * array with zero elements is reported. A missing key, a non-array value or a non-empty array
 * passes.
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

class NoEmptySecurityRule : LintRule {
    override val ruleId = "no-empty-security"
    override val maturity = RuleMaturityLevel.gold
    override val category = SpecSection.SECURITY
    override val code = RuleGroup.C

    /**
     * The rule is off only at STARTER and is an error at every other level.
     */
    override fun presetConfig(level: LintLevel): RuleConfig {
        return RuleConfig.SeverityOnly(
            when (level) {
                LintLevel.STARTER -> LintSeverity.off
                LintLevel.LENIENT -> LintSeverity.error
                LintLevel.RECOMMENDED -> LintSeverity.error
                LintLevel.STRICT -> LintSeverity.error
                LintLevel.COMPLETE -> LintSeverity.error
            }
        )
    }

    override fun check(context: LintContext, config: RuleConfig) {
        // removeSuffix drops only one trailing slash, so "/api/health/" is exempt but
        // "/api/health//" is not.
        context.spec.operations.forEach { operation ->
            val path = operation.path.removeSuffix("/")
            // Health check endpoints are allowed to be public
            if (path.endsWith("/health") || path.endsWith("/health/info")) return@forEach
            // If no node exists at the operation's location, the operation is skipped rather than
            // reported.
            val operationNode = context.spec.nodeAt(operation.location) ?: return@forEach
            if (!operationNode.has("security")) return@forEach
            val security = operationNode.path("security")
            if (!security.isArray || security.size() != 0) return@forEach
            // The report points at the security child of the operation, not at the operation
            // itself.
            RuleReporter.report(
                context = context,
                ruleId = ruleId,
                config = config,
                message = "Operation security is not recommended to be empty. It means public API.",
                location = operation.location.child("security"),
            )
        }
    }
}
