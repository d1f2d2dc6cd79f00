/*
 * Reports a schema whose enum has non-null values when none of them fits the schema that declares
 * them. Each schema entry is resolved to its raw JSON node. The entry is skipped unless it has an
 * enum array, at least one declared non-null type and at least one non-null value. Those values go
 * to valueMatchesSchema, and one failure is recorded at the enum location only when every value
 * fails.
 */
package io.ralraro.linter.rule

import io.ralraro.linter.engine.LintContext
import io.ralraro.linter.engine.Rule
import io.ralraro.linter.extractNonNullTypes
import io.ralraro.linter.model.RuleConfig
import io.ralraro.linter.openapi.OpenApiSchemaSupport
import io.ralraro.linter.valueMatchesSchema

class RalraroEnumNoMatchingValuesRule : Rule {
    override val id = "ralraro/enum-no-matching-values"

    override fun evaluate(context: LintContext, config: RuleConfig) {
        OpenApiSchemaSupport.schemaEntries(context.openApi).forEach { schemaEntry ->
            val schemaNode = context.openApiServices.rawNodeAt(schemaEntry.location) ?: return@forEach
            val enumNode = schemaNode.get("enum") ?: return@forEach

            if (!enumNode.isArray) return@forEach

            val declaredTypes = extractNonNullTypes(schemaNode)
            if (declaredTypes.isEmpty()) return@forEach

            // Nulls are left out, so an enum such as [null] never produces a failure from this
            // rule.
            val nonNullValues = enumNode.filter { !it.isNull }
            if (nonNullValues.isEmpty()) {
                return@forEach
            }

            // A single matching value is enough to pass the whole enum.
            val anyMatching = nonNullValues.any { value -> valueMatchesSchema(value, schemaNode) }
            if (!anyMatching) {
                context.collateFailure(
                    id,
                    config,
                    "No enum value matches the declared schema",
                    schemaEntry.location.child("enum")
                )
            }
        }
    }
}
