/*
 * Checks every media type's examples against that media type's resolved schema and reports the
 * mismatches found. check gathers media type entries from the spec and drops entries that share
 * a source and pointer. For each remaining entry it resolves the schema, chooses request or
 * response direction from the owner, and validates each example through ComponentExtractor. The
 * failures for one entry are collected, then passed to RuleReporter in a single call.
 */
package io.ralraro.linter.internal.rules

import io.ralraro.linter.internal.api.LintContext
import io.ralraro.linter.internal.api.LintLevel
import io.ralraro.linter.internal.api.LintRule
import io.ralraro.linter.internal.api.RuleGroup
import io.ralraro.linter.internal.api.SpecSection
import io.ralraro.linter.internal.ast.ComponentExtractor
import io.ralraro.linter.internal.ast.Direction
import io.ralraro.linter.internal.ast.ExampleOwner
import io.ralraro.linter.internal.model.LintSeverity
import io.ralraro.linter.internal.model.RuleConfig
import io.ralraro.linter.internal.model.RuleMaturityLevel

class NoInvalidMediaTypeExamplesRule : LintRule {
    override val ruleId = "no-invalid-media-type-examples"
    override val maturity = RuleMaturityLevel.silver
    override val category = SpecSection.EXAMPLES
    override val scope = RuleGroup.R

    /**
     * Levels up to STRICT give a warning with additional properties disallowed; COMPLETE gives an
     * error with no explicit options.
     */
    override fun configFor(level: LintLevel): RuleConfig {
        return when (level) {
            LintLevel.STARTER,
            LintLevel.LENIENT,
            LintLevel.RECOMMENDED,
            LintLevel.STRICT,
            ->
                RuleConfig.Detailed(
                    severity = LintSeverity.warn,
                    options = mapOf("allowAdditionalProperties" to false),
                )

            LintLevel.COMPLETE ->
                RuleConfig.SeverityOnly(LintSeverity.error)
        }
    }

    override fun check(
        context: LintContext,
        config: RuleConfig,
    ) {
        // Only a real boolean true turns the option on; a missing key, null, or a string "true"
        // all leave it false.
        val allowAdditionalProperties = config.options["allowAdditionalProperties"] == true
        // The key joins the absolute source reference and the JSON pointer, so entries naming the
        // same node of the same document are validated and reported once.
        val mediaTypes = ComponentExtractor.mediaTypeEntries(context.spec())
            .distinctBy { "${it.location.source.absoluteRef}#${it.location.pointer}" }

        mediaTypes.forEach { mediaTypeEntry ->
            val failures: MutableList<ExampleValidationFailure> = mutableListOf()
            val mediaType = mediaTypeEntry.mediaType
            // Media types without a schema are skipped: their examples are not checked and nothing
            // is reported.
            val schema = mediaType.schema ?: return@forEach
            // The base location is the schema node under this entry, which is also where
            // schema-level failures are reported below.
            val rootSchema = ComponentExtractor.resolveSchema(
                root = context.spec().root(),
                baseLocation = mediaTypeEntry.location.child("schema"),
                schema = schema,
            )
            // Any owner other than RESPONSE is validated as a request.
            val direction = if (mediaTypeEntry.owner == ExampleOwner.RESPONSE) Direction.RESPONSE else Direction.REQUEST
            val examples = ComponentExtractor.examplesFor(mediaTypeEntry, context.spec().root())

            examples.forEach { example ->
                val validationResults = ComponentExtractor.validateExample(
                    value = example.value,
                    schema = rootSchema,
                    allowAdditionalProperties = allowAdditionalProperties,
                    direction = direction,
                )

                // Errored results and non-conforming results get different message prefixes.
                // Schema-level results point at the media type's schema node and are not tied to
                // the referenced example. Other results are resolved against the example's own
                // location.
                validationResults.forEach { result ->
                    failures += ExampleValidationFailure(
                        defaultMessage = if (result.isValidationErrored) {
                            "Example validation errored: ${result.message}"
                        } else {
                            "Example value must conform to the schema: ${result.message}"
                        },
                        location = if (result.isReportAtSchema) mediaTypeEntry.location.child("schema") else result.resolve(example.location),
                        from = example.from,
                        resolveLocation = !result.isReportAtSchema,
                    )
                }
            }

            // This is called once per entry, including entries whose failure list is empty.
            RuleReporter.reportFailures(
                context = context,
                ruleId = ruleId,
                config = config,
                failures = failures,
            )
        }
    }
}
