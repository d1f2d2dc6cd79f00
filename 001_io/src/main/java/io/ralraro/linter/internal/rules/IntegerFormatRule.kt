/*
 * Flags integer-typed component schemas whose `format` is missing or not one of int32, int64 or
 * bigint. configFor gives each lint level a fixed severity. check walks only the schemas from
 * ComponentExtractor.extract, skips any whose type is not exactly "integer", and reports the rest
 * whose format fails the set lookup.
 */
package io.ralraro.linter.internal.rules

import io.ralraro.linter.internal.api.LintContext
import io.ralraro.linter.internal.api.LintLevel
import io.ralraro.linter.internal.api.LintRule
import io.ralraro.linter.internal.api.RuleGroup
import io.ralraro.linter.internal.api.SpecSection
import io.ralraro.linter.internal.ast.ComponentExtractor
import io.ralraro.linter.internal.model.LintSeverity
import io.ralraro.linter.internal.model.RuleConfig
import io.ralraro.linter.internal.model.RuleMaturityLevel

class IntegerFormatRule : LintRule {
    override val ruleId = "integer-format-defined"
    override val maturity = RuleMaturityLevel.gold
    override val scope = SpecSection.SCHEMA
    override val group = RuleGroup.C

    /**
     * The when has no else branch, so a new LintLevel cannot compile until it is mapped here.
     */
    override fun configFor(level: LintLevel): RuleConfig = when (level) {
        LintLevel.STARTER -> RuleConfig.SeverityOnly(LintSeverity.off)
        LintLevel.LENIENT -> RuleConfig.SeverityOnly(LintSeverity.warn)
        LintLevel.RECOMMENDED -> RuleConfig.SeverityOnly(LintSeverity.warn)
        LintLevel.STRICT -> RuleConfig.SeverityOnly(LintSeverity.warn)
        LintLevel.COMPLETE -> RuleConfig.SeverityOnly(LintSeverity.error)
    }

    override fun check(context: LintContext, config: RuleConfig) {
        ComponentExtractor.extract(context.schemas).forEach { entry ->
            val schema = entry.schema
            if (schema.type != "integer") return@forEach
            // A missing format is null, which is not in the set, so it is reported. "int16" or
            // "Int32" is reported too, because matching is exact. The pointer targets the `format`
            // key even when it is absent.
            if (schema.format !in allowedFormats) {
                RuleReporter.report(context, ruleId, config, "Integer schemas should define format `int32`, `int64` or `bigint`.", entry.location.child("format"))
            }
        }
    }

    private companion object {
        val allowedFormats = setOf("int32", "int64", "bigint")
    }
}
