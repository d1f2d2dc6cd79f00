/*
 * Reports numeric schemas that lack `maximum`. Unlike the format rule, it covers both "integer"
 * and "number" types. It also draws on SchemaPointers.schemaEntries rather than component schemas
 * only. Each schema that passes both filters is reported once, at its `maximum` child.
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

class IntegerMaximumRule : LintRule {
    override val ruleId = "integer-schema-must-define-maximum"
    override val maturity = RuleMaturityLevel.gold
    override val scope = SpecSection.SCHEMA
    override val group = RuleGroup.C

    /**
     * Off at STARTER, a warning from LENIENT through STRICT, and an error only at COMPLETE.
     */
    override fun configFor(level: LintLevel): RuleConfig = when (level) {
        LintLevel.STARTER -> RuleConfig.SeverityOnly(LintSeverity.off)
        LintLevel.LENIENT -> RuleConfig.SeverityOnly(LintSeverity.warn)
        LintLevel.RECOMMENDED -> RuleConfig.SeverityOnly(LintSeverity.warn)
        LintLevel.STRICT -> RuleConfig.SeverityOnly(LintSeverity.warn)
        LintLevel.COMPLETE -> RuleConfig.SeverityOnly(LintSeverity.error)
    }

    override fun check(context: LintContext, config: RuleConfig) {
        SchemaPointers.schemaEntries(context)
            .filter { it.schema.type == "integer" || it.schema.type == "number" }
            .filter { it.schema.maximum == null }
            .forEach {
                // The pointer names the missing key under the schema, so the finding lands where
                // the bound should be added.
                RuleReporter.report(context, ruleId, config, "Numeric schemas should define `maximum`.", it.location.child("maximum"))
            }
    }
}
