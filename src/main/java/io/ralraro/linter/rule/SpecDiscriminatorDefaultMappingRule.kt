/*
 * Only for OAS 3.2 documents: each discriminator whose `defaultMapping` extension does not name an
 * existing component schema is reported under that schema's pointer.
 */
package io.ralraro.linter.rule

import io.ralraro.linter.config.OpenApiVersion
import io.ralraro.linter.engine.LintContext
import io.ralraro.linter.engine.Rule
import io.ralraro.linter.model.RuleConfig
import io.ralraro.linter.openapi.OpenApiSchemaSupport

class SpecDiscriminatorDefaultMappingRule : Rule {
    override val id: String = "spec-discriminator-defaultMapping"

    override fun evaluate(context: LintContext, config: RuleConfig) {
        if (context.openApi.document.version != OpenApiVersion.OAS3_2) {
            return
        }

        // Names under components/schemas; a missing map gives an empty set, so every
        // defaultMapping is then reported.
        val schemaKeys = OpenApiSchemaSupport.componentMapKeys(context.openApi.document)["schemas"].orEmpty()
        OpenApiSchemaSupport.schemaEntries(context.openApi)
            .forEach { entry ->
                val discriminator = entry.schema.discriminator ?: return@forEach
                // Read from the raw node, since the parser (reading 3.2 as 3.1) drops the key;
                // discriminators without it are skipped.
                val defaultMapping = context.openApiServices.rawNodeAt(entry.location)?.path("discriminator")?.get("defaultMapping")?.asText() ?: return@forEach
                // Keeps the last segment after '/' and then '#', so "#/components/schemas/Cat"
                // gives "Cat" and "other.yaml#Dog" gives "Dog".
                val referencedSchemaName = defaultMapping.substringAfterLast('/').substringAfterLast('#')
                // Passes if either the full value or its last segment is a schema key.
                if (defaultMapping !in schemaKeys && referencedSchemaName !in schemaKeys) {
                    context.collateFailure(
                        ruleId = id,
                        ruleConfig = config,
                        defaultMessage = "defaultMapping value '$defaultMapping' does not point to an existing schema component.",
                        location = entry.location.copy(
                            pointer = entry.location.pointer + "/discriminator/defaultMapping",
                        ),
                    )
                }
            }
    }
}
