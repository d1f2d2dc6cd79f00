/*
 * Reports when the GET health info response schema does not list `checks` among its required
 * properties. SchemaLookup supplies the schema and its location. If no schema is found, check
 * returns without reporting. The rule works alongside HealthInfoChecksDefinedRule, which tests
 * whether `checks` is defined at all.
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

class HealthInfoChecksRequiredRule: LintRule {
    override val ruleKey: String = "health-schema-checks-in-required"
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
        // Without a schema there is nothing to inspect, so nothing is reported.
        val schema = SchemaLookup.findGetResponseSchema(context, "/health/info") ?: return
        // A null required list is treated as empty, so the finding is still raised.
        val required = schema.schema.required ?: emptyList()
        if ("checks" in required) return
        // The finding points at the schema's required key, where `checks` would have to be added.
        RuleReporter.report(context, ruleKey, config,
            "Health info schema should require `checks`.",
            schema.location.child("required"))
    }
}
