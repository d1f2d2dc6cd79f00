/*
 * Flags enum lists in documents that are not OpenAPI 3.1 when they contain a non-null value that
 * does not match the schema's own type. Schemas come from OpenApiSchemaSupport.schemaEntries and
 * are re-read as raw nodes. A failure is collated at the enum child of the schema location.
 */
package io.ralraro.linter.rule

import io.ralraro.linter.config.OpenApiVersion
import io.ralraro.linter.engine.LintContext
import io.ralraro.linter.engine.Rule
import io.ralraro.linter.extractNonNullTypes
import io.ralraro.linter.model.RuleConfig
import io.ralraro.linter.openapi.OpenApiSchemaSupport
import io.ralraro.linter.schemaAllowsNull
import io.ralraro.linter.valueMatchesSchema

class RalraroOas30EnumNullCoercionRule : Rule {
    override val id = "ralraro/oas30-enum-null-coercion"

    override fun evaluate(context: LintContext, config: RuleConfig) {
        // Every version other than OAS3_1 is checked.
        if (context.openApi.document.version == OpenApiVersion.OAS3_1) return

        OpenApiSchemaSupport.schemaEntries(context.openApi).forEach { schemaEntry ->
            val rawSchema = context.openApiServices.rawNodeAt(schemaEntry.location) ?: return@forEach
            val enumValues = rawSchema.get("enum") ?: return@forEach
            if (!enumValues.isArray) return@forEach
            // Schemas that already allow null are left alone.
            if (schemaAllowsNull(rawSchema)) return@forEach
            // A schema with no non-null type gives nothing to compare the enum values against, so
            // it is skipped.
            if (extractNonNullTypes(rawSchema).isEmpty()) return@forEach

            // Null enum entries are ignored; any other value must match the schema.
            val hasInvalidValue = enumValues.any { !it.isNull && !valueMatchesSchema(it, rawSchema) }
            if (hasInvalidValue) {
                context.collateFailure(
                    id,
                    config,
                    "One or more enum values do not match the declared schema type",
                    schemaEntry.location.child("enum")
                )
            }
        }
    }
}
