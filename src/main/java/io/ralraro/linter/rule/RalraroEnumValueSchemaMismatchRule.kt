/*
 * Reports each non-null enum value that fails valueMatchesSchema against its own schema, with one
 * failure per offending element at its index under enum. Schemas without an enum array or without
 * declared non-null types are skipped. Two guards then suppress reports: a version guard, and a
 * guard that skips enums where no non-null value matches at all. The second case is the one
 * RalraroEnumNoMatchingValuesRule reports.
 */
package io.ralraro.linter.rule

import io.ralraro.linter.config.OpenApiVersion
import io.ralraro.linter.engine.LintContext
import io.ralraro.linter.engine.Rule
import io.ralraro.linter.extractNonNullTypes
import io.ralraro.linter.model.RuleConfig
import io.ralraro.linter.openapi.OpenApiSchemaSupport
import io.ralraro.linter.valueMatchesSchema

class RalraroEnumValueSchemaMismatchRule : Rule {
    override val id = "ralraro/enum-value-schema-mismatch"

    override fun evaluate(context: LintContext, config: RuleConfig) {
        val openApi = context.openApi

        OpenApiSchemaSupport.schemaEntries(openApi).forEach { schemaEntry ->
            val schemaNode = context.openApiServices.rawNodeAt(schemaEntry.location) ?: return@forEach
            val enumNode = schemaNode.get("enum") ?: return@forEach
            if (!enumNode.isArray) return@forEach

            val declaredTypes = extractNonNullTypes(schemaNode)
            if (declaredTypes.isEmpty()) return@forEach

            // Outside OAS 3.1, a single mismatching value skips the whole schema. The loop below
            // can therefore only report for OAS3_1 documents.
            if (openApi.document.version != OpenApiVersion.OAS3_1) {
                val enumShapeMismatch = enumNode.any { value ->
                    !value.isNull && !valueMatchesSchema(value, schemaNode)
                }
                if (enumShapeMismatch) return@forEach
            }

            val nonNullValues = enumNode.filter { !it.isNull }
            // An enum of only nulls passes this guard because nonNullValues is empty, and the loop
            // then finds nothing to report.
            if (nonNullValues.isNotEmpty() && nonNullValues.none { value -> valueMatchesSchema(value, schemaNode) }) {
                return@forEach
            }

            // The index is taken over the full array, nulls included, so the location points at
            // the element's real position.
            enumNode.forEachIndexed { index, value ->
                if (!value.isNull && !valueMatchesSchema(value, schemaNode)) {
                    context.collateFailure(
                        id,
                        config,
                        "Enum value $value does not match the declared enum schema",
                        schemaEntry.location.child("enum").child(index)
                    )
                }
            }
        }
    }
}
