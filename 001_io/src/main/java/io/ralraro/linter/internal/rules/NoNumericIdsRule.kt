/*
 * Reports identifier parameters typed as integers. apply first drops parameter entries that repeat
 * an earlier entry's source location. For each remaining entry it lowercases the name, asks
 * ResponseRuleHelpers whether that name is an identifier, resolves the schema under the entry, and
 * checks for integer type. A match is reported at the schema's type with the entry's origin passed
 * as overrideFrom. Severity is off at STARTER, a warning at LENIENT, and an error from RECOMMENDED
 * upward.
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

internal class NoNumericIdsRule : LintRule {
    override val ruleId: String = "no-numeric-ids"
    override val maturity: RuleMaturityLevel = RuleMaturityLevel.platinum
    override val category: SpecSection = SpecSection.SECURITY
    override val scope = RuleGroup.V

    override fun configFor(level: LintLevel): RuleConfig = when (level) {
        LintLevel.STARTER -> RuleConfig.SeverityOnly(LintSeverity.off)
        LintLevel.LENIENT -> RuleConfig.SeverityOnly(LintSeverity.warn)
        LintLevel.RECOMMENDED -> RuleConfig.SeverityOnly(LintSeverity.error)
        LintLevel.STRICT -> RuleConfig.SeverityOnly(LintSeverity.error)
        LintLevel.COMPLETE -> RuleConfig.SeverityOnly(LintSeverity.error)
    }

    override fun apply(context: LintContext, config: RuleConfig) {
        // Keep only the first parameter entry for each source location.
        val keys = mutableSetOf<String>()
        val entries = context.operation.parameters.filter { entry ->
            val key = "${entry.location.source.absoluteRef}#${entry.location.pointer}"
            // Set.add returns false for a key already present, so filter keeps only the first
            // entry per source ref and pointer. Two entries sharing both therefore yield one
            // report, not two.
            keys.add(key)
        }
        entries.forEach { entry ->
            val name = entry.parameter.name.orEmpty().lowercase()
            if (!ResponseRuleHelpers.isIdentifier(name)) {
                return@forEach
            }
            // If the schema cannot be resolved, the entry is skipped without a report.
            val schema = ResponseRuleHelpers.resolve(context, entry.location.child("schema")) ?: return@forEach
            if (!ResponseRuleHelpers.isType(schema, "integer")) {
                return@forEach
            }
            // The location is built from the parameter entry's own schema/type path, not from the
            // node that resolve returned.
            val typeLocation = entry.location.child("schema").child("type")
            RuleReporter.report(
                context = context,
                ruleId = ruleId,
                config = config,
                message = "Identifier parameters should not use numeric IDs. Prefer random IDs such as UUIDs.",
                location = typeLocation,
                overrideFrom = entry.from
            )
        }
    }
}
