/*
 * Flags query parameters that are required form-exploded objects yet whose schema lists no
 * required properties, reading each parameter's raw node at its recorded location.
 */
package io.ralraro.linter.rule

import io.ralraro.linter.engine.LintContext
import io.ralraro.linter.engine.Rule
import io.ralraro.linter.isFormExplodedQueryObject
import io.ralraro.linter.model.RuleConfig

class RalraroRequiredQueryObjectConflictRule : Rule {
    override val id = "ralraro/required-query-object-conflict"

    override fun evaluate(context: LintContext, config: RuleConfig) {
        context.openApi.parameterEntries().forEach { entry ->
            val rawNode = context.openApiServices.rawNodeAt(entry.location) ?: return@forEach
            if (!rawNode.isFormExplodedQueryObject() || !rawNode.path("required").asBoolean(false)) return@forEach

            // A missing schema gives a MissingNode whose get returns null; a required list of
            // ["id"] passes, while an empty array, a missing list or a non-array value is
            // reported.
            val required = rawNode.path("schema").get("required")
            if (required != null && required.isArray && required.size() > 0) return@forEach

            // The location points at the parameter's own required flag, not at the schema.
            context.collateFailure(
                ruleId = id,
                ruleConfig = config,
                defaultMessage = "Query parameter ${entry.parameter.name} is a required form-exploded object, but its schema does not define any required properties. " +
                    "Since form-exploded object parameters are represented by their properties, no property is made mandatory.",
                location = entry.location.child("required"),
            )
        }
    }
}
