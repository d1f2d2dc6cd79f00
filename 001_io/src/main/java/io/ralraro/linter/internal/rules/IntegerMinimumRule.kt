/*
 * Reports "integer" or "number" schemas with no `minimum`, taken from
 * SchemaPointers.schemaEntries. It mirrors the maximum rule with the same severities per level.
 * Each offending schema yields one report at its `minimum` child.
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

class IntegerMinimumRule : LintRule {
    override val ruleId = "integer-schema-must-define-minimum"
    override val maturity = RuleMaturityLevel.gold
    override val scope = SpecSection.SCHEMA
    override val group = RuleGroup.C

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
            .filter { it.schema.minimum == null }
            .forEach {
                // Without a location child, the report would point at the whole schema instead of
                // the absent key.
                RuleReporter.report(context, ruleId, config, "Numeric schemas should define `minimum`.", it.location.child("minimum"))
            }
    }
}
