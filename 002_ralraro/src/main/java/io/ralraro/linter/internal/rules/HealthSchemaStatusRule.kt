/*
 * Checks that the schema SchemaLookup finds for the /health path declares a status property, and
 * reports one finding otherwise. configFor picks a severity per preset, and lint passes the config
 * it is given straight through to LintReporter without reading it.
 */
package io.ralraro.linter.internal.rules

import io.ralraro.linter.internal.core.LintContext
import io.ralraro.linter.internal.core.LintRule
import io.ralraro.linter.internal.core.RuleCategory
import io.ralraro.linter.internal.core.RulePreset
import io.ralraro.linter.internal.core.RuleStage
import io.ralraro.linter.internal.model.LintSeverity
import io.ralraro.linter.internal.model.RuleConfig
import io.ralraro.linter.internal.model.RuleMaturityLevel

class HealthSchemaStatusRule : LintRule {
    override val ruleId: String = "health-schema-status"
    override val maturity: RuleMaturityLevel = RuleMaturityLevel.gold
    override val category: RuleCategory = RuleCategory.SCHEMA
    override val stage: RuleStage = RuleStage.C

    override fun configFor(preset: RulePreset): RuleConfig =
        when (preset) {
            // Under STARTER the rule is off; COMPLETE alone raises it to error.
            RulePreset.STARTER -> RuleConfig.SeverityOnly(LintSeverity.off)
            RulePreset.LENIENT -> RuleConfig.SeverityOnly(LintSeverity.warn)
            RulePreset.RECOMMENDED -> RuleConfig.SeverityOnly(LintSeverity.warn)
            RulePreset.STRICT -> RuleConfig.SeverityOnly(LintSeverity.warn)
            RulePreset.COMPLETE -> RuleConfig.SeverityOnly(LintSeverity.error)
        }

    override fun lint(
        context: LintContext,
        config: RuleConfig,
    ) {
        // When no schema comes back for "/health", nothing is reported.
        val target = SchemaLookup.findPathSchema(context, "/health") ?: return
        // A schema with no properties map is treated as having none, so it is still reported.
        val properties = target.schema.properties ?: emptyMap()
        // Only the key's presence counts; the status property's own schema is not inspected.
        if (properties.containsKey("status")) return

        // The finding points at properties/status below the schema's location, where the missing
        // field would go.
        LintReporter.report(
            context,
            ruleId,
            config,
            "Health schema should define `status`.",
            target.json.child("properties").child("status"),
        )
    }
}
