/*
 * Reports schemas that set `nullable: true` without declaring any type, pointing at their nullable
 * field. Schema nodes that are references are skipped.
 */
package io.ralraro.linter.rule

import io.ralraro.linter.engine.LintContext
import io.ralraro.linter.engine.Rule
import io.ralraro.linter.model.RuleConfig
import io.ralraro.linter.openapi.OpenApiSchemaSupport

class NullableTypeSiblingRule : Rule {
    override val id: String = "nullable-type-sibling"

    override fun evaluate(context: LintContext, config: RuleConfig) {
        OpenApiSchemaSupport.schemaEntries(context.openApi).forEach { entry ->
            if (OpenApiSchemaSupport.isReferenceNode(context.openApi.document, entry.location)) return@forEach
            // A null nullable counts as unset, so only an explicit true continues. A schema with a
            // single `type` stops here.
            if (entry.schema.nullable != true || entry.schema.type != null) return@forEach

            // The `types` collection is checked as well, so a schema whose type is given there
            // also passes.
            if (!entry.schema.types.isNullOrEmpty()) return@forEach

            context.collateFailure(
                id,
                config,
                "The `type` field must be defined when the `nullable` field is used.",
                entry.location.copy(pointer = "${entry.location.pointer}/nullable")
            )
        }
    }
}
