/*
 * Reports parameters whose schema is an array type but declares no items, and points the failure
 * at the parameter's schema.
 */
package io.ralraro.linter.rule

import io.ralraro.linter.engine.LintContext
import io.ralraro.linter.engine.Rule
import io.ralraro.linter.hasSchemaType
import io.ralraro.linter.model.RuleConfig

class RalraroInvalidParameterShapeRule : Rule {
    override val id: String = "ralraro/invalid-parameter-shape"
    override fun evaluate(context: LintContext, config: RuleConfig) {
        context.openApi.parameterEntries()
            .forEach { entry ->
                val rawSchema = context.openApiServices.rawNodeAt(entry.location.child("schema")) ?: return@forEach
                // Non-object schema nodes are skipped. Of the rest, only a schema typed array with
                // no items key is reported, and any items value, even an empty object, counts as
                // present.
                if (!rawSchema.isObject) return@forEach
                if (!rawSchema.hasSchemaType("array") || rawSchema.has("items")) return@forEach
                context.collateFailure(
                    id,
                    config,
                    "Array Parameter has no items schema defined, defaulting to empty schema",
                    entry.location.child("schema"),
                )
            }
    }
}
