/*
 * Reports when the GET health info response schema has no `checks` entry in its properties. It
 * tests whether the property is defined, not whether it is required, so a schema can pass here and
 * still fail HealthInfoChecksRequiredRule. If SchemaLookup finds no schema, check returns without
 * reporting.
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

class HealthInfoChecksDefinedRule: LintRule {
    override val ruleKey: String = "health-schema-checks"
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
        // A null lookup result means there is no schema to inspect, so the rule stays silent.
        val schema = SchemaLookup.findGetResponseSchema(context, "/health/info") ?: return
        // Null properties are treated as empty, so a schema without a properties map is reported.
        val properties = schema.schema.properties ?: emptyMap()
        if (properties.containsKey("checks")) return
        // The location goes two levels down, to properties then checks, which is where the missing
        // property would sit.
        RuleReporter.report(context, ruleKey, config,
            "Health info schema should define `checks`.",
            schema.location.child("properties").child("checks"))
    }
}
