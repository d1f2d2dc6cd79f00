/*
 * Validates examples written on schemas themselves against those schemas and reports each
 * mismatch. Schema entries are reduced to one per source and pointer. Each entry's own location
 * and schema are used to build the validation schema. Candidates are checked in a neutral context,
 * because a schema on its own is tied to neither a request nor a response.
 */
package io.ralraro.linter.rule

import io.ralraro.linter.engine.LintContext
import io.ralraro.linter.engine.Rule
import io.ralraro.linter.model.RuleConfig
import io.ralraro.linter.openapi.ExampleValidationContext
import io.ralraro.linter.openapi.OpenApiSchemaSupport

internal class NoInvalidSchemaExamplesRule : Rule {
    override val id: String = "no-invalid-schema-examples"

    override fun evaluate(context: LintContext, config: RuleConfig) {
        // Treated as set only when the option holds the boolean true.
        val allowAdditionalProperties = config.options["allowAdditionalProperties"] == true

        OpenApiSchemaSupport.schemaEntries(context.openApi)
            // Schemas reached through shared references are checked only once per source location.
            .distinctBy { it.location.source.absoluteRef + "#" + it.location.pointer }
            .forEach { entry ->
                val validationFailures = mutableListOf<ExampleValidationFailure>()
                // The entry is itself the schema, so its own location is used rather than a child
                // "schema" node, and no null check is needed.
                val validationSchema = OpenApiSchemaSupport.validationSchemaForLocation(
                    context.openApi.document,
                    entry.location,
                    entry.schema
                )

                // The neutral context is used for every candidate.
                OpenApiSchemaSupport.schemaExampleCandidates(entry, context.openApi.document).forEach { candidate ->
                    OpenApiSchemaSupport.validateExampleIssues(
                        candidate.value,
                        validationSchema,
                        allowAdditionalProperties = allowAdditionalProperties,
                        validationContext = ExampleValidationContext.NEUTRAL
                    ).forEach { issue ->
                        val baseMessage = if (issue.validationErrored) "Example validation errored: ${issue.message}" else "Example value must conform to the schema: ${issue.message}"
                        // An issue marked reportAtSchema points at the schema entry itself; any
                        // other issue is placed relative to the example candidate's location.
                        validationFailures += ExampleValidationFailure(
                            defaultMessage = baseMessage,
                            location = if (issue.reportAtSchema) entry.location else issue.at(candidate.location),
                            from = candidate.from,
                            resolveLocation = !issue.reportAtSchema,
                        )
                    }
                }

                // All failures for this schema are submitted together, once per entry.
                context.collateExampleValidationFailures(id, config, validationFailures)
            }
    }
}
