/*
 * Checks each schema's `enum` values against its declared `type`, reading the raw JSON node at
 * each schema location. Schemas with no raw node, no `type`, or an `enum` that is not an array are
 * skipped. allowedTypes turns `type` into a list of names, and jsonTypeName classifies each enum
 * value. Each mismatch is reported at that enum entry's index, and the message depends on whether
 * one type or several are allowed.
 */
package io.ralraro.linter.rule

import com.fasterxml.jackson.databind.JsonNode
import io.ralraro.linter.engine.LintContext
import io.ralraro.linter.engine.Rule
import io.ralraro.linter.engine.RuleInputMode
import io.ralraro.linter.model.RuleConfig
import io.ralraro.linter.openapi.OpenApiSchemaSupport

class NoEnumTypeMismatchRule : Rule {
    override val id = "no-enum-type-mismatch"
    override val inputMode = RuleInputMode.RAW_NODE

    override fun evaluate(
        context: LintContext,
        config: RuleConfig,
    ) {
        for (schema in OpenApiSchemaSupport.schemaEntries(context.openApi)) {
            // rawNodeAt can return null for a location, and such a schema is skipped rather than
            // reported.
            val rawDefinition = context.openApiServices.rawNodeAt(schema.location) ?: continue
            val rawType = rawDefinition.get("type") ?: continue
            val rawEnum = rawDefinition.get("enum") ?: continue
            val enumNode = rawEnum.takeIf(JsonNode::isArray) ?: continue

            val expectedTypes = allowedTypes(rawType)
            // The list is empty when `type` is neither text nor an array holding text, for example
            // `type: 5` or `type: []`, and then no value can be judged.
            if (expectedTypes.isEmpty()) continue

            enumNode.forEachIndexed { index, value ->
                // A whole number is also a number, so 1 passes where "number" is allowed.
                val actualType = jsonTypeName(value).let { if (it == "integer" && "number" in expectedTypes) "number" else it }
                when {
                    // Example: with `type: [string, null]` and `enum: [a, 1]`, the value 1 is
                    // "integer", which is not in the list, so it is reported at `enum/1`.
                    expectedTypes.size > 1 && actualType !in expectedTypes ->
                        context.collateFailure(
                            id,
                            config,
                            "Enum value `${valueText(value)}` must be of allowed types: `${expectedTypes.joinToString(",")}`.",
                            schema.location.child("enum").child(index),
                        )
                    // Example: with `type: integer` and `enum: [1, "1"]`, the second value is
                    // "string", so it is reported at `enum/1`.
                    expectedTypes.size == 1 && actualType != expectedTypes.first() ->
                        context.collateFailure(
                            id,
                            config,
                            "All values of `enum` field must be of the same type as the `type` field: expected \"${expectedTypes.first()}\" but received \"$actualType\".",
                            schema.location.child("enum").child(index),
                        )
                    else -> Unit
                }
            }
        }
    }

    private fun allowedTypes(node: JsonNode): List<String> =
        when {
            node.isTextual -> listOf(node.asText())
            // Array entries that are not text are dropped, so `[string, 3]` yields only "string".
            node.isArray -> node.mapNotNull { candidate -> if (candidate.isTextual) candidate.asText() else null }
            else -> emptyList()
        }
}
