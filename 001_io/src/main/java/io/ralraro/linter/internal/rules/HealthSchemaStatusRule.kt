/*
 * Lint rule that reports when the schema given by findGetResponseSchema for "/health" has no
 * `status` property. configFor maps each LintLevel to a severity-only config: off at STARTER, warn
 * through STRICT, error at COMPLETE. check hands that config back to context.report unchanged, so
 * applying the severity happens outside this class.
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

class HealthSchemaStatusRule : LintRule {
    override val ruleId: String = "health-schema-status"
    override val maturity: RuleMaturityLevel = RuleMaturityLevel.gold
    override val category: SpecSection = SpecSection.SCHEMA
    override val scope: RuleGroup = RuleGroup.C

    override fun configFor(level: LintLevel): RuleConfig = when (level) {
        LintLevel.STARTER -> RuleConfig.SeverityOnly(LintSeverity.off)
        LintLevel.LENIENT -> RuleConfig.SeverityOnly(LintSeverity.warn)
        LintLevel.RECOMMENDED -> RuleConfig.SeverityOnly(LintSeverity.warn)
        LintLevel.STRICT -> RuleConfig.SeverityOnly(LintSeverity.warn)
        LintLevel.COMPLETE -> RuleConfig.SeverityOnly(LintSeverity.error)
    }

    override fun check(context: LintContext, config: RuleConfig) {
        // With no schema found for "/health", the rule returns without any report.
        val healthSchema = findGetResponseSchema(context, "/health") ?: return
        // A schema whose properties are null counts as empty, so it is reported rather than
        // skipped.
        val properties = healthSchema.schema.properties ?: emptyMap()
        if (properties.containsKey("status")) return
        context.report(
            ruleId = ruleId,
            ruleConfig = config,
            message = "Health schema should define `status`.",
            location = healthSchema.location.child("properties").child("status"),
        )
    }
}
