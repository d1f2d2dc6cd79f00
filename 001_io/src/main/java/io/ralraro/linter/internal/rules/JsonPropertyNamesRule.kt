/*
 * Requires schema property names to be camelCase. check takes SchemaPointers.propertySchemaEntries
 * and reads each property name from the last segment of its location path. It then reports every
 * name the shared camelCaseRegex does not fully match.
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

class JsonPropertyNamesRule : LintRule {
    override val ruleId = "json-property-names"
    override val maturity = RuleMaturityLevel.gold
    override val scope = SpecSection.SCHEMA
    override val group = RuleGroup.C

    /**
     * Off only at STARTER; every other level treats a badly named property as an error.
     */
    override fun configFor(level: LintLevel): RuleConfig = when (level) {
        LintLevel.STARTER -> RuleConfig.SeverityOnly(LintSeverity.off)
        LintLevel.LENIENT -> RuleConfig.SeverityOnly(LintSeverity.error)
        LintLevel.RECOMMENDED -> RuleConfig.SeverityOnly(LintSeverity.error)
        LintLevel.STRICT -> RuleConfig.SeverityOnly(LintSeverity.error)
        LintLevel.COMPLETE -> RuleConfig.SeverityOnly(LintSeverity.error)
    }

    override fun check(context: LintContext, config: RuleConfig) {
        SchemaPointers.propertySchemaEntries(context)
            .filter { !SchemaPointers.camelCaseRegex.matches(SchemaPointers.lastSegment(it.location)) }
            .forEach {
                // key() is used instead of a child path because the fault lies in the name itself.
                RuleReporter.report(context, ruleId, config, "JSON property names should use camelCase.", it.location.key())
            }
    }
}
