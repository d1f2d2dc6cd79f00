/*
 * Flags string-typed request parameters and string schema properties that declare neither a
 * pattern nor a format. Parameters pass through a chain of filters and are then deduplicated by
 * document plus pointer, so one definition yielded several times is reported once. Properties come
 * from collectSchemaProperties and get the same pattern-or-format test, with no deduplication.
 * configFor turns the rule off for the starter preset, warns for lenient, recommended and strict,
 * and errors for complete.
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

class StringParameterPatternRule : Rule {
    override val id: String = "string-parameter-pattern-required"
    override val maturity: RuleMaturityLevel = RuleMaturityLevel.gold
    override val category: RuleCategory = RuleCategory.SECURITY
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

    /**
     * Parameters are checked first and properties second. Each violation points at the schema's
     * pattern key, where the missing value would go.
     */
    override fun check(context: LintContext, config: RuleConfig) {
        // toList forces the whole filtered, deduplicated sequence to be evaluated before any
        // violation is reported.
        context.spec().parameters().asSequence()
            .filter(::isInRequestLocation)
            .filter(::isStringSchema)
            .filter(::hasNoPattern)
            .filter(::hasNoFormat)
            .distinctBy(::getLocationKey)
            .toList().forEach { param ->
                context.reportViolation(
                    id, config,
                    "String parameters should define a pattern or format.",
                    param.location().child("schema").child("pattern"),
                    param.origin()
                )
            }

        // Property violations carry no origin argument, unlike the parameter ones above, and
        // duplicates are not removed.
        collectSchemaProperties(context)
            .filter { it.schema().type == "string" }
            .filter { it.schema().pattern.isNullOrBlank() }
            .filter { it.schema().format.isNullOrBlank() }
            .forEach { prop ->
                context.reportViolation(
                    id, config,
                    "String properties should define a pattern or format.",
                    prop.location().child("pattern")
                )
            }
    }

    companion object {
        /**
         * A parameter counts only if its name is non-blank and its `in` is one of these four
         * values. Any other `in` value, or a blank name, drops it.
         */
        private fun isInRequestLocation(param: ParameterEntry): Boolean =
            param.name().isNotBlank() && (param.parameter().`in` in setOf("query", "path", "header", "cookie"))

        /**
         * A missing schema compares null to "string" and fails, so parameters without a schema are
         * never reported.
         */
        private fun isStringSchema(param: ParameterEntry): Boolean =
            param.parameter().schema?.type == "string"

        /**
         * A blank pattern such as "  " counts as absent, the same as null.
         */
        private fun hasNoPattern(param: ParameterEntry): Boolean =
            param.parameter().schema?.pattern.isNullOrBlank()

        private fun hasNoFormat(param: ParameterEntry): Boolean =
            param.parameter().schema?.format.isNullOrBlank()

        /**
         * For example, absoluteRef "a.yaml" and pointer "/components/parameters/Id" give
         * "a.yaml#/components/parameters/Id". A null pointer is rendered as the text null.
         */
        private fun getLocationKey(param: ParameterEntry): String =
            "${param.location().source.absoluteRef}#${param.location().pointer}"
    }
}
