/*
 * For every schema, reports each name in the required list that has no matching entry under
 * properties.
 */
package io.ralraro.linter.rule

import io.ralraro.linter.engine.LintContext
import io.ralraro.linter.engine.Rule
import io.ralraro.linter.model.RuleConfig
import io.ralraro.linter.openapi.OpenApiSchemaSupport

internal class NoRequiredSchemaPropertiesUndefinedRule : Rule {
    override val id: String =
        "no-required-schema-properties-undefined"

    override fun evaluate(
        context: LintContext,
        config: RuleConfig,
    ) {
        OpenApiSchemaSupport.schemaEntries(context.openApi).forEach { entry ->
            val definedProperties = entry.schema.properties.orEmpty().keys
            // The index forms the pointer, for example ".../required/2". A name listed twice is
            // reported at each position.
            entry.schema.required.orEmpty().forEachIndexed { index, property ->
                if (property !in definedProperties) {
                    context.collateFailure(
                        ruleId = id,
                        ruleConfig = config,
                        defaultMessage = "Required property '$property' is not defined.",
                        location = entry.location.copy(pointer = entry.location.pointer + "/required/" + index)
                    )
                }
            }
        }
    }
}
