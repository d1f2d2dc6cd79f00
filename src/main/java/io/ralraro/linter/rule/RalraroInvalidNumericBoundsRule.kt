/*
 * Reports schemas whose effective upper numeric bound lies below the lower one. For each schema
 * entry the raw node gives one lower and one upper bound; on integer-only schemas exclusive forms
 * are shifted by one. The failure message and location use the upper bound's name.
 */
package io.ralraro.linter.rule

import com.fasterxml.jackson.databind.JsonNode
import io.ralraro.linter.engine.LintContext
import io.ralraro.linter.engine.Rule
import io.ralraro.linter.hasSchemaType
import io.ralraro.linter.model.RuleConfig
import io.ralraro.linter.openapi.OpenApiSchemaSupport

class RalraroInvalidNumericBoundsRule : Rule {
    override val id = "ralraro/invalid-numeric-bounds"
    override fun evaluate(context: LintContext, config: RuleConfig) {
        OpenApiSchemaSupport.schemaEntries(context.openApi).forEach { schema ->
            val rawSchema = context.openApiServices.rawNodeAt(schema.location) ?: return@forEach
            val step = if (rawSchema.hasSchemaType("integer") && !rawSchema.hasSchemaType("number")) 1.0 else 0.0
            val minimumBound = readMinimumBound(rawSchema, step) ?: return@forEach
            val maximumBound = readMaximumBound(rawSchema, step) ?: return@forEach
            // On an integer schema, minimum 5 with exclusiveMaximum 6 compares 5 against 5 and
            // passes, while exclusiveMaximum 5 becomes 4 and "exclusiveMaximum 4 cannot be less
            // than minimum 5" is reported. On other schemas equal bounds fail only when one side is
            // exclusive, so exclusiveMinimum 0 with maximum 0.5 passes.
            if (maximumBound.value > minimumBound.value ||
                maximumBound.value == minimumBound.value && !minimumBound.exclusive && !maximumBound.exclusive
            ) {
                return@forEach
            }
            context.collateFailure(
                id,
                config,
                "${maximumBound.name} ${formatBound(maximumBound.value)} cannot be less than ${minimumBound.name} ${formatBound(minimumBound.value)}",
                schema.location.child(maximumBound.name),
            )
        }
    }

    // Exclusive bounds are shifted by step (one for integers) to get the effective inclusive bound;
    // with no shift they stay marked exclusive.
    private fun readMinimumBound(rawSchema: JsonNode, step: Double): NumericBound? {
        // A numeric exclusiveMinimum is checked first and wins over minimum. The second branch
        // covers the boolean form, where the result keeps the name minimum.
        rawSchema.get("exclusiveMinimum")?.takeIf { it.isNumber }?.let { return NumericBound("exclusiveMinimum", it.asDouble() + step, step == 0.0) }
        if (rawSchema.path("exclusiveMinimum").asBoolean(false) && rawSchema.path("minimum").isNumber) {
            return NumericBound("minimum", rawSchema.path("minimum").asDouble() + step, step == 0.0)
        }
        return rawSchema.get("minimum")?.takeIf { it.isNumber }?.let { NumericBound("minimum", it.asDouble()) }
    }

    private fun readMaximumBound(rawSchema: JsonNode, step: Double): NumericBound? {
        rawSchema.get("exclusiveMaximum")?.takeIf { it.isNumber }?.let { return NumericBound("exclusiveMaximum", it.asDouble() - step, step == 0.0) }
        if (rawSchema.path("exclusiveMaximum").asBoolean(false) && rawSchema.path("maximum").isNumber) {
            return NumericBound("maximum", rawSchema.path("maximum").asDouble() - step, step == 0.0)
        }
        return rawSchema.get("maximum")?.takeIf { it.isNumber }?.let { NumericBound("maximum", it.asDouble()) }
    }

    private fun formatBound(value: Double): String {
        // Whole values print without a decimal part, so 4.0 shows as 4 while 4.5 stays 4.5.
        return if (value % 1.0 == 0.0) value.toLong().toString() else value.toString()
    }

    private data class NumericBound(val name: String, val value: Double, val exclusive: Boolean = false)
}
