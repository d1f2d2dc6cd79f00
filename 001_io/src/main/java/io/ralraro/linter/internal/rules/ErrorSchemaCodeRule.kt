/*
 * Reports error-response schemas that lack a code property. For each response from
 * ResponseLookup.errorResponses, ResponseLookup.responseSchema resolves a schema with its
 * location, and a miss is reported at the path where properties.code would sit.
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

internal class ErrorSchemaCodeRule : LintRule {
    override val ruleId: String = "error-schema-code"
    override val maturity: RuleMaturityLevel = RuleMaturityLevel.gold
    override val scope: SpecSection = SpecSection.SCHEMA
    override val group: RuleGroup = RuleGroup.C
    /**
     * Severity only: off at STARTER, warn from LENIENT to STRICT, error at COMPLETE.
     */
    override fun getDefaultConfig(level: LintLevel): RuleConfig {
        return when (level) {
            LintLevel.STARTER -> RuleConfig.SeverityOnly(LintSeverity.off)
            LintLevel.LENIENT -> RuleConfig.SeverityOnly(LintSeverity.warn)
            LintLevel.RECOMMENDED -> RuleConfig.SeverityOnly(LintSeverity.warn)
            LintLevel.STRICT -> RuleConfig.SeverityOnly(LintSeverity.warn)
            LintLevel.COMPLETE -> RuleConfig.SeverityOnly(LintSeverity.error)
        }
    }

    override fun check(context: LintContext, config: RuleConfig) {
        // When responseSchema returns null, return@forEach moves on to the next response, so
        // responses without a resolvable schema are never reported.
        ResponseLookup.errorResponses(context).forEach { located ->
            val schema = ResponseLookup.responseSchema(located.response, located.location) ?: return@forEach
            // A schema with no properties map counts as empty and is therefore reported.
            val properties = schema.schema.properties ?: emptyMap()
            if ("code" !in properties.keys) {
                RuleReporter.report(context, ruleId, config, "Error schemas should define \u0060code\u0060.", schema.location.child("properties").child("code"))
            }
        }
    }
}
