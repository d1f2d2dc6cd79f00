/*
 * Reports every schema property whose type is string, integer, number or boolean but which has no
 * example. A null property has a null type and is skipped.
 */
package io.ralraro.linter.rule

import io.ralraro.linter.engine.LintContext
import io.ralraro.linter.engine.Rule
import io.ralraro.linter.model.RuleConfig
import io.ralraro.linter.openapi.OpenApiSchemaSupport

class ScalarPropertyMissingExampleRule : Rule {
    override val id: String = "scalar-property-missing-example"

    override fun evaluate(context: LintContext, config: RuleConfig) {
        OpenApiSchemaSupport.schemaEntries(context.openApi).forEach { schemaEntry ->
            schemaEntry.schema.properties.orEmpty().forEach { (propertyName, property) ->
                if (property?.type in setOf("string", "integer", "number", "boolean") && property?.example == null) {
                    // The pointer extends the schema's own, for example "#/components/schemas/Pet"
                    // becomes "#/components/schemas/Pet/properties/name".
                    context.collateFailure(
                        ruleId = id,
                        ruleConfig = config,
                        defaultMessage = "Scalar property should define an example.",
                        location = schemaEntry.location.copy(pointer = schemaEntry.location.pointer + "/properties/$propertyName"),
                    )
                }
            }
        }
    }
}
