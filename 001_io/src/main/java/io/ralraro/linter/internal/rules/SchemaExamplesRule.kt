/*
 * Validates examples found on schemas against those schemas and reports each mismatch. Schemas
 * come from ComponentExtractor.collectSchemas and are deduplicated by source location. Each schema
 * is resolved against the OpenAPI document before its collected examples are validated in the
 * neutral direction. Messages become ExampleValidationFailure entries, and the entries for one
 * schema are reported together.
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

internal class SchemaExamplesRule : LintRule {
    override val ruleName: String = "no-invalid-schema-examples"
    override val maturity: RuleMaturityLevel = RuleMaturityLevel.bronze
    override val category: SpecSection = SpecSection.EXAMPLES
    override val group: RuleGroup = RuleGroup.R

    /**
     * Same ladder as the parameter example rule: off, off, warn, warn and error, from STARTER up
     * to COMPLETE.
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
        // Only a Boolean true allows additional properties during validation; absence or any other
        // value means false.
        val allowAdditionalProperties = config.options["allowAdditionalProperties"] == true
        // Schemas reached through several references are checked once per source location
        ComponentExtractor.collectSchemas(context.spec())
            .distinctBy { it.location.source.absoluteRef + "#" + it.location.pointer }
            .forEach { schema ->
            val failures = mutableListOf<ExampleValidationFailure>()
            // Resolution uses the schema's own location as its base, not a child of it, because
            // the entry here is the schema itself.
            val resolvedSchema = ComponentExtractor.resolveSchema(context.spec().openApi(), schema.location, schema.schema)
            // For example, two entries reached at api.yaml with pointer /components/schemas/Pet
            // collapse to the single key api.yaml#/components/schemas/Pet, so that schema's
            // examples are validated once.
            ComponentExtractor.collectExamples(schema, context.spec().openApi()).forEach { candidate ->
                ComponentExtractor.validateExample(candidate.value, resolvedSchema, allowAdditionalProperties, Direction.NEUTRAL)
                    .forEach { issue ->
                        val description =
                            if (issue.isValidationErrored) "Example validation errored: ${issue.message}"
                            else "Example value must conform to the schema: ${issue.message}"
                        // Schema-level messages point at the schema's location; others are
                        // resolved against the example's location.
                        val location = when {
                            issue.isReportAtSchema -> schema.location
                            else -> issue.resolve(candidate.location)
                        }
                        // resolveLocation is true exactly when the location came from the example
                        // rather than the schema.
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
            // Called once for each distinct schema, including those with no failures.
            RuleReporter.report(context, ruleName, config, failures)
        }
    }
}
