/*
 * Checks each example attached to an OpenAPI media type against that media type's schema and
 * reports every mismatch. Entries are first reduced to one per source and pointer. For each one,
 * the schema is resolved for its location, and every example candidate is validated in a request
 * or response context chosen from the entry's owner. Each issue becomes a failure with a message
 * and a location, and one entry's failures are passed to the lint context together.
 */
package io.ralraro.linter.rule

import io.ralraro.linter.engine.LintContext
import io.ralraro.linter.engine.Rule
import io.ralraro.linter.model.RuleConfig
import io.ralraro.linter.openapi.ExampleValidationContext
import io.ralraro.linter.openapi.MediaTypeOwner
import io.ralraro.linter.openapi.OpenApiSchemaSupport

internal class NoInvalidMediaTypeExamplesRule : Rule {
    override val id: String = "no-invalid-media-type-examples"

    override fun evaluate(context: LintContext, config: RuleConfig) {
        // Only a boolean true turns this on; a missing option, false, or the string "true" all
        // leave it off.
        val allowAdditionalProperties = config.options["allowAdditionalProperties"] == true

        OpenApiSchemaSupport.mediaTypeEntries(context.openApi)
            // Media types reached through shared references are checked only once per source location.
            .distinctBy { it.location.source.absoluteRef + "#" + it.location.pointer }
            .forEach { entry ->
                val validationFailures = mutableListOf<ExampleValidationFailure>()
                // Media types without a schema are skipped, so their examples are never checked
                // and nothing is reported for them.
                val schema = entry.mediaType.schema ?: return@forEach
                val validationSchema = OpenApiSchemaSupport.validationSchemaForLocation(
                    context.openApi.document,
                    entry.location.child("schema"),
                    schema
                )
                // Response media types get the response context; any other owner falls back to the
                // request context.
                val validationContext = when (entry.owner) {
                    MediaTypeOwner.RESPONSE -> ExampleValidationContext.RESPONSE
                    else -> ExampleValidationContext.REQUEST
                }

                OpenApiSchemaSupport.mediaTypeExampleCandidates(entry, context.openApi.document).forEach { candidate ->
                    OpenApiSchemaSupport.validateExampleIssues(
                        candidate.value,
                        validationSchema,
                        allowAdditionalProperties = allowAdditionalProperties,
                        validationContext = validationContext
                    ).forEach { issue ->
                        val baseMessage = if (issue.validationErrored) "Example validation errored: ${issue.message}" else "Example value must conform to the schema: ${issue.message}"
                        // An issue marked reportAtSchema is placed at this media type's schema
                        // node; any other issue is placed relative to the candidate's own
                        // location.
                        validationFailures += ExampleValidationFailure(
                            defaultMessage = baseMessage,
                            location = if (issue.reportAtSchema) entry.location.child("schema") else issue.at(candidate.location),
                            from = candidate.from,
                            resolveLocation = !issue.reportAtSchema,
                        )
                    }
                }

                // Called once for each remaining entry, including when the list is empty.
                context.collateExampleValidationFailures(id, config, validationFailures)
            }
    }
}
