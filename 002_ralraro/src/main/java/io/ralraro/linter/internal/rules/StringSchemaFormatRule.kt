/*
 * Requires a format on string schema properties and string request parameters, except where an
 * enum already limits the values. Properties are checked first through collectSchemaProperties,
 * then parameters through the same filter chain as the pattern rule. That chain keeps only named
 * query, path, header or cookie parameters and deduplicates them by document and pointer. Each
 * violation points at the format key. Preset severities match the pattern rule: off for starter,
 * error for complete, and warn for the rest.
 */
package io.ralraro.linter.internal.rules

import io.ralraro.linter.internal.core.LintContext
import io.ralraro.linter.internal.core.ParameterEntry
import io.ralraro.linter.internal.core.Rule
import io.ralraro.linter.internal.core.RuleCategory
import io.ralraro.linter.internal.core.RuleLevel
import io.ralraro.linter.internal.core.RulePreset
import io.ralraro.linter.internal.model.LintSeverity
import io.ralraro.linter.internal.model.RuleConfig
import io.ralraro.linter.internal.model.RuleMaturityLevel

class StringSchemaFormatRule : Rule {
    override val id: String = "string-schema-format-required"
    override val maturity: RuleMaturityLevel = RuleMaturityLevel.gold
    override val category: RuleCategory = RuleCategory.SCHEMA
    override val level: RuleLevel = RuleLevel.C

    override fun configFor(preset: RulePreset): RuleConfig {
        return when (preset) {
            RulePreset.STARTER -> RuleConfig.SeverityOnly(LintSeverity.off)
            RulePreset.LENIENT -> RuleConfig.SeverityOnly(LintSeverity.warn)
            RulePreset.RECOMMENDED -> RuleConfig.SeverityOnly(LintSeverity.warn)
            RulePreset.STRICT -> RuleConfig.SeverityOnly(LintSeverity.warn)
            RulePreset.COMPLETE -> RuleConfig.SeverityOnly(LintSeverity.error)
        }
    }

    override fun check(context: LintContext, config: RuleConfig) {
        // A property is reported only when all three hold: its type is "string", it has no
        // non-empty enum, and it has a non-blank format missing. A property typed "string" with
        // enum ["a","b"] is therefore skipped.
        collectSchemaProperties(context)
            .filter { it.schema().type == "string" }
            .filter { it.schema().enum.isNullOrEmpty() }
            .filter { it.schema().format.isNullOrBlank() }
            .forEach { prop ->
                context.reportViolation(
                    id, config,
                    "String properties should define a format.",
                    prop.location().child("format")
                )
            }

        // The parameter pass reports at schema/format and also passes the parameter's origin to
        // the report.
        context.spec().parameters().asSequence()
            .filter(::isInRequestLocation)
            .filter(::isStringSchema)
            .filter(::hasNoEnum)
            .filter(::hasNoFormat)
            .distinctBy(::getLocationKey)
            .toList().forEach { param ->
                context.reportViolation(
                    id, config,
                    "String parameters should define a format.",
                    param.location().child("schema").child("format"),
                    param.origin()
                )
            }
    }

    companion object {
        private fun isInRequestLocation(param: ParameterEntry): Boolean =
            param.name().isNotBlank() && (param.parameter().`in` in setOf("query", "path", "header", "cookie"))

        private fun isStringSchema(param: ParameterEntry): Boolean =
            param.parameter().schema?.type == "string"

        /**
         * Both a null and an empty enum count as no enum, so `enum: []` does not exempt a
         * parameter.
         */
        private fun hasNoEnum(param: ParameterEntry): Boolean =
            param.parameter().schema?.enum.isNullOrEmpty()

        private fun hasNoFormat(param: ParameterEntry): Boolean =
            param.parameter().schema?.format.isNullOrBlank()

        /**
         * This key joins the source document and the JSON pointer, so the same parameter reached
         * through several entries collapses to one report.
         */
        private fun getLocationKey(param: ParameterEntry): String =
            "${param.location().source.absoluteRef}#${param.location().pointer}"
    }
}
