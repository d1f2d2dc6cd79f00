/*
 * Reports required properties of type string that declare no minLength, walking every schema entry
 * from the schema support and each property of that schema. For a schema with required [name] and
 * a string property name that has no minLength, the failure is placed at the schema pointer plus
 * /properties/name.
 */
package io.ralraro.linter.rule

import io.ralraro.linter.engine.LintContext
import io.ralraro.linter.engine.Rule
import io.ralraro.linter.model.RuleConfig
import io.ralraro.linter.openapi.OpenApiSchemaSupport

class RequiredStringPropertyMissingMinLengthRule : Rule {
    override val id: String = "required-string-property-missing-min-length"

    override fun evaluate(context: LintContext, config: RuleConfig) {
        OpenApiSchemaSupport.schemaEntries(context.openApi).forEach { entry ->
            val requiredFields = entry.schema.required.orEmpty().toSet()
            if (requiredFields.isEmpty()) {
                return@forEach
            }

            entry.schema.properties.orEmpty().forEach { (propertyName, propertySchema) ->
                val schema = propertySchema ?: return@forEach
                // A property whose type is unset, or is anything other than the exact text
                // "string", is never reported.
                if (propertyName !in requiredFields || schema.type != "string" || schema.minLength != null) {
                    return@forEach
                }

                context.collateFailure(
                    ruleId = id,
                    ruleConfig = config,
                    defaultMessage = "Property minLength is required.",
                    location = entry.location.copy(pointer = "${entry.location.pointer}/properties/$propertyName")
                )
            }
        }
    }
}
