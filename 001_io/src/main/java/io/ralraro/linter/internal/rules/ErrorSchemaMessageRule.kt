/*
 * Reports error-response schemas that lack a message property. Each response from
 * ResponseLookup.errorResponses has its schema resolved by ResponseLookup.responseSchema, and a
 * miss is reported at the path where properties.message would sit.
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

internal class ErrorSchemaMessageRule : LintRule {
    override val ruleId: String = "error-schema-message"
    override val maturity: RuleMaturityLevel = RuleMaturityLevel.gold
    override val scope: SpecSection = SpecSection.SCHEMA
    override val group: RuleGroup = RuleGroup.C
    /**
     * Severity only: off at STARTER, error at COMPLETE, warn at every level between.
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
        // A null from responseSchema makes return@forEach skip that response, so only responses
        // with a resolvable schema are checked.
        ResponseLookup.errorResponses(context).forEach { located ->
            val schema = ResponseLookup.responseSchema(located.response, located.location) ?: return@forEach
            // Missing properties are read as an empty map, so such a schema is reported.
            val properties = schema.schema.properties ?: emptyMap()
            if ("message" !in properties.keys) {
                RuleReporter.report(context, ruleId, config, "Error schemas should define \u0060message\u0060.", schema.location.child("properties").child("message"))
            }
        }
    }
}
