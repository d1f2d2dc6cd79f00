/*
 * Checks that each response body schema declares the top-level properties configured for its
 * status code. It walks every response media type, finds the parent response by trimming the media
 * type's pointer at "/content/", and reports each missing property at the schema's properties.
 */
package io.ralraro.linter.rule

import io.ralraro.linter.engine.LintContext
import io.ralraro.linter.engine.Rule
import io.ralraro.linter.model.RuleConfig
import io.ralraro.linter.openapi.OpenApiSchemaSupport

class ResponseContainsPropertyRule : Rule {
    override val id: String = "response-contains-property"
    override fun evaluate(
        context: LintContext,
        config: RuleConfig,
    ) {
        val expectedPropertiesByStatus =
            (config.options["names"] as? Map<*, *>)
                ?.entries
                ?.associate { (statusCode, propertyNames) -> statusCode.toString() to ((propertyNames as? List<*>)?.map { it.toString() } ?: emptyList()) }
                .orEmpty()
        // Keyed by pointer so that a media type at ".../responses/200/content/application~1json"
        // maps back to ".../responses/200".
        val responseEntries = OpenApiSchemaSupport.responseEntries(context.openApi).associateBy { it.location.pointer }

        // Media types whose trimmed pointer matches no response entry are skipped.
        OpenApiSchemaSupport.responseMediaTypeEntries(context.openApi).forEach { mediaTypeEntry ->
            val responseEntry = responseEntries[mediaTypeEntry.location.pointer?.substringBefore("/content/")] ?: return@forEach
            // Status "204" is never checked, even when a body is declared for it.
            if (responseEntry.statusCode == "204") {
                return@forEach
            }
            val expectedProperties =
                expectedPropertiesByStatus[responseEntry.statusCode] ?: expectedPropertiesByStatus[statusCodeRange(responseEntry.statusCode)].orEmpty()
            // Only schemas whose type is exactly "object" are checked. A schema with no type, or
            // with any other type, is skipped without a failure.
            val mediaTypeSchema = mediaTypeEntry.mediaType.schema ?: return@forEach
            if (mediaTypeSchema.type != "object") {
                return@forEach
            }

            // Property names must match keys exactly, including case, and only direct properties
            // count.
            expectedProperties.forEach { propertyName ->
                if (!mediaTypeSchema.properties.orEmpty().containsKey(propertyName)) {
                    context.collateFailure(
                        id,
                        config,
                        "Response object must contain a top-level \"$propertyName\" property.",
                        mediaTypeEntry.location.copy(pointer = mediaTypeEntry.location.pointer + "/schema/properties"),
                    )
                }
            }
        }
    }
}
