/*
 * Reports when the GET `/health` response schema does not list `status` among its required
 * properties. It mirrors HealthInfoStatusRequiredRule but looks up the plain health path instead
 * of the info path. If SchemaLookup finds no schema, check returns without reporting.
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

class HealthSchemaStatusRequiredRule: LintRule {
    override val ruleKey: String = "health-schema-status-in-required"
    override val maturity: RuleMaturityLevel = RuleMaturityLevel.gold
    override val category: SpecSection = SpecSection.SCHEMA
    override val scope: RuleGroup = RuleGroup.C

    /**
     * Off only at STARTER, error only at COMPLETE, and warn at the three middle levels.
     */
    override fun configFor(level: LintLevel): RuleConfig = when (level) {
        LintLevel.STARTER -> RuleConfig.SeverityOnly(LintSeverity.off)
        LintLevel.LENIENT -> RuleConfig.SeverityOnly(LintSeverity.warn)
        LintLevel.RECOMMENDED -> RuleConfig.SeverityOnly(LintSeverity.warn)
        LintLevel.STRICT -> RuleConfig.SeverityOnly(LintSeverity.warn)
        LintLevel.COMPLETE -> RuleConfig.SeverityOnly(LintSeverity.error)
    }

    override fun check(context: LintContext, config: RuleConfig) {
        // No schema for this path means nothing is reported here.
        val schema = SchemaLookup.findGetResponseSchema(context, "/health") ?: return
        // A null required list counts as empty, so the finding is still raised.
        val required = schema.schema.required ?: emptyList()
        if ("status" in required) return
        // The finding is placed on the required key of the schema that was found.
        RuleReporter.report(context, ruleKey, config,
            "Health schema should require `status`.",
            schema.location.child("required"))
    }
}
