/*
 * Walks every schema SchemaCollector gathers from the context's schema roots and reports those
 * that are an id property inside a components schema but are not typed "string". Each match yields
 * one finding at that schema's type location, with severity chosen per preset by configFor and
 * passed on through LintReporter.
 */
package io.ralraro.linter.internal.rules

import io.ralraro.linter.internal.ast.SchemaCollector
import io.ralraro.linter.internal.core.LintContext
import io.ralraro.linter.internal.core.LintRule
import io.ralraro.linter.internal.core.RuleCategory
import io.ralraro.linter.internal.core.RulePreset
import io.ralraro.linter.internal.core.RuleStage
import io.ralraro.linter.internal.model.LintSeverity
import io.ralraro.linter.internal.model.RuleConfig
import io.ralraro.linter.internal.model.RuleMaturityLevel

class IdFormatRule : LintRule {
    override val ruleId: String = "id-format"
    override val maturity: RuleMaturityLevel = RuleMaturityLevel.gold
    override val category: RuleCategory = RuleCategory.SCHEMA
    override val stage: RuleStage = RuleStage.C

    override fun configFor(preset: RulePreset): RuleConfig =
        when (preset) {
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
        // Each collected schema carries its location; only its pointer and type are consulted
        // below.
        SchemaCollector.collect(context.schemaRoots).forEach { located ->
            val pointer = located.location.pointer ?: return@forEach
            // Both prefix and suffix must hold: "#/components/schemas/User/properties/id"
            // qualifies, and so does a nested ".../User/properties/owner/properties/id".
            if (!pointer.startsWith("#/components/schemas/")) return@forEach
            if (!pointer.endsWith("/properties/id")) return@forEach

            // Only the exact value "string" passes; any other type value, such as "integer", is
            // reported.
            if (located.schema.type == "string") return@forEach

            // The finding targets the type child, even when the id schema states no type.
            LintReporter.report(
                context,
                ruleId,
                config,
                "Property `id` should be a string.",
                located.location.child("type"),
            )
        }
    }
}
