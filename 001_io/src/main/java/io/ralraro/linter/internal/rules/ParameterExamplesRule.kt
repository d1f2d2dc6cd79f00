/*
 * Validates every example attached to a parameter against that parameter's schema and reports each
 * mismatch. Parameters are deduplicated by source location, and parameters without a schema are
 * skipped. For the rest, the schema is resolved and each collected example is validated in the
 * request direction. Each message becomes an ExampleValidationFailure, and the failures for one
 * parameter are passed to RuleReporter in a single call.
 */
package io.ralraro.linter.internal.rules

import io.ralraro.linter.internal.api.LintContext
import io.ralraro.linter.internal.api.LintLevel
import io.ralraro.linter.internal.api.LintRule
import io.ralraro.linter.internal.api.RuleGroup
import io.ralraro.linter.internal.api.SpecSection
import io.ralraro.linter.internal.ast.ComponentExtractor
import io.ralraro.linter.internal.ast.Direction
import io.ralraro.linter.internal.model.LintSeverity
import io.ralraro.linter.internal.model.RuleConfig
import io.ralraro.linter.internal.model.RuleMaturityLevel

internal class ParameterExamplesRule : LintRule {
    override val ruleName: String = "no-invalid-parameter-examples"
    override val maturity: RuleMaturityLevel = RuleMaturityLevel.bronze
    override val category: SpecSection = SpecSection.EXAMPLES
    override val group: RuleGroup = RuleGroup.R

    /**
     * Off at STARTER and LENIENT, warn at RECOMMENDED and STRICT, and error at COMPLETE.
     */
    override fun presetConfig(level: LintLevel): RuleConfig {
        return when (level) {
            LintLevel.STARTER -> RuleConfig.SeverityOnly(LintSeverity.off)
            LintLevel.LENIENT -> RuleConfig.SeverityOnly(LintSeverity.off)
            LintLevel.RECOMMENDED -> RuleConfig.SeverityOnly(LintSeverity.warn)
            LintLevel.STRICT -> RuleConfig.SeverityOnly(LintSeverity.warn)
            LintLevel.COMPLETE -> RuleConfig.SeverityOnly(LintSeverity.error)
        }
    }

    override fun validate(
        context: LintContext,
        config: RuleConfig,
    ) {
        // Only a Boolean true turns this on; a missing key, the string "true" or any other value
        // leaves it false.
        val allowAdditionalProperties = config.options["allowAdditionalProperties"] == true
        // Parameters reached through several references are checked once per source location
        context.spec().parameters().distinctBy { it.location.source.absoluteRef + "#" + it.location.pointer }.forEach { entry ->
            val failures = mutableListOf<ExampleValidationFailure>()
            // A parameter with no schema gets no validation and no call to RuleReporter.
            val parameterSchema = entry.parameter.schema ?: return@forEach
            // The schema is resolved against the whole OpenAPI document, using the parameter's
            // location plus "schema" as its base, so the examples are checked against the resolved
            // form.
            val resolvedParamSchema = ComponentExtractor.resolveSchema(context.spec().openApi(), entry.location.child("schema"), parameterSchema)
            ComponentExtractor.collectExamples(entry, context.spec().openApi()).forEach { candidate ->
                val issues = ComponentExtractor.validateExample(candidate.value, resolvedParamSchema, allowAdditionalProperties, Direction.REQUEST)
                issues.forEach { issue ->
                    val description =
                        if (issue.isValidationErrored) "Example validation errored: ${issue.message}"
                        else "Example value must conform to the schema: ${issue.message}"
                    // Messages flagged as schema-level point at the parameter's schema node; all
                    // others are resolved relative to where the example itself sits.
                    val location = when {
                        issue.isReportAtSchema -> entry.location.child("schema")
                        else -> issue.resolve(candidate.location)
                    }
                    // resolveLocation is the inverse of isReportAtSchema, so it is true exactly
                    // when the location was resolved from the example.
                    failures.add(
                        ExampleValidationFailure(
                            defaultMessage = description,
                            location = location,
                            from = candidate.from,
                            resolveLocation = issue.isReportAtSchema.not(),
                        ),
                    )
                }
            }
            // This call is made once for each distinct parameter that has a schema, even when its
            // failure list is empty.
            RuleReporter.report(context, ruleName, config, failures)
        }
    }
}
