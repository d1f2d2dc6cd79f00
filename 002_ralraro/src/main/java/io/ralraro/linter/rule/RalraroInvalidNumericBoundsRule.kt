/*
 * Reports schemas whose effective upper numeric bound lies below the lower one. For each schema
 * entry the raw node gives one lower and one upper bound, and exclusive forms are shifted by one.
 * The failure message and location use the upper bound's name.
 */
package io.ralraro.linter.rule

import com.fasterxml.jackson.databind.JsonNode
import io.ralraro.linter.engine.LintContext
import io.ralraro.linter.engine.Rule
import io.ralraro.linter.model.RuleConfig
import io.ralraro.linter.openapi.OpenApiSchemaSupport

class RalraroInvalidNumericBoundsRule : Rule {
    override val id = "ralraro/invalid-numeric-bounds"
    override fun evaluate(context: LintContext, config: RuleConfig) {
        OpenApiSchemaSupport.schemaEntries(context.openApi).forEach { schema ->
            val rawSchema = context.openApiServices.rawNodeAt(schema.location) ?: return@forEach
            val minimumBound = readMinimumBound(rawSchema) ?: return@forEach
            val maximumBound = readMaximumBound(rawSchema) ?: return@forEach
            // Equal bounds pass: minimum 5 with exclusiveMaximum 6 compares 5 against 5. With
            // exclusiveMaximum 5 the upper bound becomes 4, so "exclusiveMaximum 4 cannot be less
            // than minimum 5" is reported.
            if (maximumBound.value >= minimumBound.value) {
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

    // Exclusive bounds are shifted by one to get the effective inclusive bound.
    private fun readMinimumBound(rawSchema: JsonNode): NumericBound? {
        // A numeric exclusiveMinimum is checked first and wins over minimum. The second branch
        // covers the boolean form, where the shifted result keeps the name minimum.
        rawSchema.get("exclusiveMinimum")?.takeIf { it.isNumber }?.let { return NumericBound("exclusiveMinimum", it.asDouble() + 1) }
        if (rawSchema.path("exclusiveMinimum").asBoolean(false) && rawSchema.path("minimum").isNumber) {
            return NumericBound("minimum", rawSchema.path("minimum").asDouble() + 1)
        }
        return rawSchema.get("minimum")?.takeIf { it.isNumber }?.let { NumericBound("minimum", it.asDouble()) }
    }

    private fun readMaximumBound(rawSchema: JsonNode): NumericBound? {
        rawSchema.get("exclusiveMaximum")?.takeIf { it.isNumber }?.let { return NumericBound("exclusiveMaximum", it.asDouble() - 1) }
        if (rawSchema.path("exclusiveMaximum").asBoolean(false) && rawSchema.path("maximum").isNumber) {
            return NumericBound("maximum", rawSchema.path("maximum").asDouble() - 1)
        }
        return rawSchema.get("maximum")?.takeIf { it.isNumber }?.let { NumericBound("maximum", it.asDouble()) }
    }

    private fun formatBound(value: Double): String {
        // Whole values print without a decimal part, so 4.0 shows as 4 while 4.5 stays 4.5.
        return if (value % 1.0 == 0.0) value.toLong().toString() else value.toString()
    }

    private data class NumericBound(val name: String, val value: Double)
}
