/*
 * Reports schemas whose declared type conflicts with their structural keywords: an object that has
 * items, or an array that has properties. Both tests run on every schema entry, and each failure
 * points at the offending keyword.
 */
package io.ralraro.linter.rule

import io.ralraro.linter.engine.LintContext
import io.ralraro.linter.engine.Rule
import io.ralraro.linter.model.RuleConfig
import io.ralraro.linter.openapi.OpenApiSchemaSupport

internal class NoSchemaTypeMismatchRule : Rule {
    override val id: String =
        "no-schema-type-mismatch"

    override fun evaluate(
        context: LintContext,
        config: RuleConfig,
    ) {
        OpenApiSchemaSupport.schemaEntries(context.openApi).forEach { entry ->
            val schema = entry.schema
            // The type is compared as a plain string. Any non-null items counts, even an empty
            // one.
            if (schema.type == "object" && schema.items != null) {
                context.collateFailure(
                    ruleId = id,
                    ruleConfig = config,
                    defaultMessage = "Schema type mismatch: 'object' type should not contain 'items' field.",
                    location = entry.location.copy(pointer = entry.location.pointer + "/items")
                )
            }

            // An empty properties map is not reported; only a map with at least one property is.
            if (schema.type == "array" && !schema.properties.isNullOrEmpty()) {
                context.collateFailure(
                    ruleId = id,
                    ruleConfig = config,
                    defaultMessage = "Schema type mismatch: 'array' type should not contain 'properties' field.",
                    location = entry.location.copy(pointer = entry.location.pointer + "/properties")
                )
            }
        }
    }
}
