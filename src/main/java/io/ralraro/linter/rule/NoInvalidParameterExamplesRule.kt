/*
 * Validates parameter examples against the parameter's schema and reports each mismatch. Parameter
 * entries are reduced to one per source and pointer, and each entry's schema is resolved for the
 * schema node under it. Every example candidate is then checked in the request context, and the
 * resulting issues are gathered into failures for that parameter. Those failures are handed to the
 * lint context in a single call per parameter.
 */
package io.ralraro.linter.rule

import io.ralraro.linter.engine.LintContext
import io.ralraro.linter.engine.Rule
import io.ralraro.linter.model.RuleConfig
import io.ralraro.linter.openapi.ExampleValidationContext
import io.ralraro.linter.openapi.OpenApiSchemaSupport

internal class NoInvalidParameterExamplesRule : Rule {
    override val id: String = "no-invalid-parameter-examples"

    override fun evaluate(context: LintContext, config: RuleConfig) {
        // Enabled only by a boolean true in the rule options; anything else, including absence,
        // leaves it false.
        val allowAdditionalProperties = config.options["allowAdditionalProperties"] == true

        context.openApi.parameterEntries()
            // Parameters reached through shared references are checked only once per source location.
            .distinctBy { it.location.source.absoluteRef + "#" + it.location.pointer }
            .forEach { entry ->
                val validationFailures = mutableListOf<ExampleValidationFailure>()
                // A parameter with no schema has nothing to validate against, so its examples are
                // skipped.
                val schema = entry.parameter.schema ?: return@forEach
                val validationSchema = OpenApiSchemaSupport.validationSchemaForLocation(
                    context.openApi.document,
                    entry.location.child("schema"),
                    schema
                )

                // Parameters are always validated in the request context.
                OpenApiSchemaSupport.parameterExampleCandidates(entry, context.openApi.document).forEach { candidate ->
                    OpenApiSchemaSupport.validateExampleIssues(
                        candidate.value,
                        validationSchema,
                        allowAdditionalProperties = allowAdditionalProperties,
                        validationContext = ExampleValidationContext.REQUEST
                    ).forEach { issue ->
                        val baseMessage = if (issue.validationErrored) "Example validation errored: ${issue.message}" else "Example value must conform to the schema: ${issue.message}"
                        // The message prefix tells a validation that could not run apart from a
                        // value that broke the schema; the location is the parameter's schema node
                        // or a position derived from the candidate.
                        validationFailures += ExampleValidationFailure(
                            defaultMessage = baseMessage,
                            location = if (issue.reportAtSchema) entry.location.child("schema") else issue.at(candidate.location),
                            from = candidate.from,
                            resolveLocation = !issue.reportAtSchema,
                        )
                    }
                }

                // Failures are collected per parameter, so one call covers all of that parameter's
                // examples.
                context.collateExampleValidationFailures(id, config, validationFailures)
            }
    }
}
