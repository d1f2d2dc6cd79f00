/*
 * Reports when the GET health info response schema does not list `status` among its required
 * properties. SchemaLookup supplies the schema and its location. If no schema is found, check
 * returns without reporting, so a missing endpoint is not flagged by this rule.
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

class HealthInfoStatusRequiredRule: LintRule {
    override val ruleKey: String = "health-info-schema-status-in-required"
    override val maturity: RuleMaturityLevel = RuleMaturityLevel.gold
    override val category: SpecSection = SpecSection.SCHEMA
    override val scope: RuleGroup = RuleGroup.C

    /**
     * Same table as the other health rules: off only at STARTER, error only at COMPLETE, warn
     * otherwise.
     */
    override fun configFor(level: LintLevel): RuleConfig = when (level) {
        LintLevel.STARTER -> RuleConfig.SeverityOnly(LintSeverity.off)
        LintLevel.LENIENT -> RuleConfig.SeverityOnly(LintSeverity.warn)
        LintLevel.RECOMMENDED -> RuleConfig.SeverityOnly(LintSeverity.warn)
        LintLevel.STRICT -> RuleConfig.SeverityOnly(LintSeverity.warn)
        LintLevel.COMPLETE -> RuleConfig.SeverityOnly(LintSeverity.error)
    }

    override fun check(context: LintContext, config: RuleConfig) {
        // A null lookup result ends the check silently.
        val schema = SchemaLookup.findGetResponseSchema(context, "/health/info") ?: return
        // A missing required array counts as empty, so such a schema is reported rather than
        // skipped.
        val required = schema.schema.required ?: emptyList()
        if ("status" in required) return
        // The location is the schema's required key, built with child even when the schema has no
        // such key.
        RuleReporter.report(context, ruleKey, config,
            "Health info schema should require `status`.",
            schema.location.child("required"))
    }
}
