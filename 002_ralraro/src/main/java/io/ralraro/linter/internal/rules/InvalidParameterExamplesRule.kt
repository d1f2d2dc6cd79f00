/*
 * Checks parameter examples against the parameter's schema and reports mismatches. check dedupes
 * parameters by source and pointer and resolves each parameter's schema once through the pages'
 * resolver. It then validates every example from SchemaValidator.examplesOf as request data. Each
 * issue becomes an ExampleViolation, and a parameter's violations are reported together.
 */
package io.ralraro.linter.internal.rules

import io.ralraro.linter.internal.core.LintContext
import io.ralraro.linter.internal.core.Rule
import io.ralraro.linter.internal.core.RuleScope
import io.ralraro.linter.internal.core.RuleTarget
import io.ralraro.linter.internal.core.StrictnessLevel
import io.ralraro.linter.internal.checks.ExampleSource
import io.ralraro.linter.internal.checks.SchemaValidator
import io.ralraro.linter.internal.model.LintSeverity
import io.ralraro.linter.internal.model.RuleConfig
import io.ralraro.linter.internal.model.RuleMaturityLevel

class InvalidParameterExamplesRule : Rule {
    override val ruleId: String = "no-invalid-parameter-examples"
    override val maturity: RuleMaturityLevel = RuleMaturityLevel.bronze
    override val scope: RuleScope = RuleScope.EXAMPLES
    override val target: RuleTarget = RuleTarget.R

    override fun defaultConfig(level: StrictnessLevel): RuleConfig {
        return when (level) {
            // The rule is off for STARTER and LENIENT, a warning for RECOMMENDED and STRICT, and
            // an error for COMPLETE.
            StrictnessLevel.STARTER, StrictnessLevel.LENIENT -> RuleConfig.SeverityOnly(LintSeverity.off)
            StrictnessLevel.RECOMMENDED, StrictnessLevel.STRICT -> RuleConfig.SeverityOnly(LintSeverity.warn)
            StrictnessLevel.COMPLETE -> RuleConfig.SeverityOnly(LintSeverity.error)
        }
    }

    override fun check(context: LintContext, config: RuleConfig) {
        // Only a boolean true allows extra properties; a missing or any other value keeps this
        // false.
        val allowAdditionalProperties = config.options["allowAdditionalProperties"] == true

        context.pages.parameters
            .distinctBy { it.location.source.absoluteRef + "#" + it.location.pointer }
            .forEach { parameter ->
                val exampleViolations = mutableListOf<ExampleViolation>()

                // A parameter without a schema has nothing to validate against, so it is skipped.
                val schema = parameter.parameter.schema ?: return@forEach

                // The schema is resolved once here, so every example of this parameter is checked
                // against the same resolved schema.
                val resolvedSchema = SchemaValidator.resolveSchema(
                    context.pages.resolver,
                    parameter.location.child("schema"),
                    schema
                )

                val examples = SchemaValidator.examplesOf(parameter, context.pages.resolver)

                examples.forEach { exampleRef ->
                    val issues = SchemaValidator.validateExample(
                        value = exampleRef.example,
                        schema = resolvedSchema,
                        allowAdditionalProperties = allowAdditionalProperties,
                        source = ExampleSource.REQUEST
                    )

                    issues.forEach { issue ->
                        exampleViolations += ExampleViolation(
                            message                      = if (issue.isError) "Example validation errored: ${issue.message}"
                            else "Example value must conform to the schema: ${issue.message}",
                            location                     = if (issue.isSchemaError) parameter.location.child("schema")
                            else issue.locationIn(exampleRef.pointer),
                            source                       = exampleRef.source,
                            shouldValidateNestedExamples = !issue.isSchemaError
                        )
                    }
                }

                // One report call per parameter carries the violations from all of its examples.
                report(context, ruleId, config, exampleViolations)
            }
    }
}
