/*
 * Checks that a schema's enum agrees with its nullability, as decided by schemaAllowsNull, using
 * the position of the first null entry. The three checks exclude each other, so each schema yields
 * at most one failure. A non-nullable enum of only nulls is reported at the enum array. A nullable
 * enum without null is reported there too. A non-nullable enum holding a null is reported at that
 * null's index.
 */
package io.ralraro.linter.rule

import io.ralraro.linter.engine.LintContext
import io.ralraro.linter.engine.Rule
import io.ralraro.linter.model.RuleConfig
import io.ralraro.linter.openapi.OpenApiSchemaSupport
import io.ralraro.linter.schemaAllowsNull

class RalraroEnumNullabilityCoercionRule : Rule {
    override val id = "ralraro/enum-nullability-coercion"

    override fun evaluate(context: LintContext, config: RuleConfig) {
        OpenApiSchemaSupport.schemaEntries(context.openApi).forEach { schemaEntry ->
            val schemaNode = context.openApiServices.rawNodeAt(schemaEntry.location) ?: return@forEach
            val enumNode = schemaNode.get("enum") ?: return@forEach

            if (!enumNode.isArray) return@forEach

            // Gives -1 when there is no null; otherwise it picks the failure location, e.g. ["a",
            // null] gives 1 and reports at enum/1.
            val nullIndex = enumNode.indexOfFirst { it.isNull }
            val isNullable = schemaAllowsNull(schemaNode)

            // The size check is needed because all() is true for an empty array, so an empty enum
            // would otherwise be reported as null-only.
            if (!isNullable && enumNode.size() > 0) {
                if (enumNode.all { it.isNull }) {
                    context.collateFailure(
                        id,
                        config,
                        "Only nullable enums can contain null",
                        schemaEntry.location.child("enum")
                    )
                    // Returning here stops the per-element report below, which would also fire
                    // because nullIndex is 0 for an all-null array.
                    return@forEach
                }
            }

            if (isNullable && nullIndex == -1) {
                context.collateFailure(
                    id,
                    config,
                    "Enum values must contain null if the enum is marked nullable",
                    schemaEntry.location.child("enum")
                )
            }

            if (!isNullable && nullIndex != -1) {
                context.collateFailure(
                    id,
                    config,
                    "Enum values cannot contain null if the enum is not nullable",
                    schemaEntry.location.child("enum").child(nullIndex)
                )
            }
        }
    }
}
