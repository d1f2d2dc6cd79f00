/*
 * Reports places in the raw OpenAPI tree where a schema is missing and an empty schema would be
 * assumed: request body media types, response media types, response headers and array schemas
 * without items. evaluate first walks the raw operation entries, then runs a separate schema visit
 * over the whole raw root to check arrays. Each finding goes to collateFailureWithoutResolution
 * with a JSON pointer built from the entry path plus the keys the code descended into.
 */
package io.ralraro.linter.rule

import com.fasterxml.jackson.databind.JsonNode
import io.ralraro.linter.engine.LintContext
import io.ralraro.linter.engine.Rule
import io.ralraro.linter.isObject
import io.ralraro.linter.model.RuleConfig
import io.ralraro.linter.model.SourceLocation
import io.ralraro.linter.pointer
import io.ralraro.linter.rawOperationEntries
import io.ralraro.linter.visitSchemas

class RalraroMissingSchemaFallbackRule : Rule {
    override val id = "ralraro/missing-schema-fallback"

    override fun evaluate(context: LintContext, config: RuleConfig) {
        // Without a raw tree nothing is checked, and that includes the array pass at the end.
        val rawRoot = context.openApiServices.rawRoot() ?: return
        rawOperationEntries(rawRoot).forEach { entry ->
            listOf("requestBody").forEach { bodyKey ->
                val bodyContent = entry.operation.path(bodyKey).path("content")
                // path() gives a missing node rather than null, so an absent requestBody or
                // content key fails isObject and is skipped here.
                if (!isObject(bodyContent)) return@forEach
                // Each media type object without a schema key is reported, and its pointer ends in
                // requestBody, content and the media type key.
                bodyContent.fields().forEach { (mediaType, mediaObject) ->
                    if (!isObject(mediaObject) || mediaObject.has("schema")) return@forEach
                    context.collateFailureWithoutResolution(
                        id,
                        config,
                        "No schema property defined under mediaType $mediaType, defaulting to empty schema",
                        SourceLocation(context.openApi.document.source, pointer(entry.path + listOf(bodyKey, "content", mediaType)))
                    )
                }
            }

            val responses = entry.operation.path("responses")
            // Returning here only skips this operation's response checks, because the request body
            // checks for it have already run.
            if (!isObject(responses)) return@forEach
            responses.fields().forEach { (statusCode, responseObject) ->
                if (!isObject(responseObject)) return@forEach
                val content = responseObject.path("content")
                // Content and headers are checked independently, so a response without content
                // still has its headers examined.
                if (isObject(content)) {
                    content.fields().forEach { (mediaType, mediaObject) ->
                        if (!isObject(mediaObject) || mediaObject.has("schema")) return@forEach
                        context.collateFailureWithoutResolution(
                            id,
                            config,
                            "No schema property defined under mediaType $mediaType, defaulting to empty schema",
                            SourceLocation(
                                context.openApi.document.source,
                                pointer(entry.path + listOf("responses", statusCode, "content", mediaType))
                            )
                        )
                    }
                }

                val headers = responseObject.path("headers")
                // Missing headers end the checks for this status code only, after its content
                // checks have already reported.
                if (!isObject(headers)) return@forEach
                // A header is reported only when it has neither schema nor content, since either
                // one describes its value.
                headers.fields().forEach { (headerName, headerObject) ->
                    if (!isObject(headerObject) || headerObject.has("schema") || headerObject.has("content")) return@forEach
                    context.collateFailureWithoutResolution(
                        id,
                        config,
                        "No schema defined, defaulting to empty schema",
                        SourceLocation(
                            context.openApi.document.source,
                            pointer(entry.path + listOf("responses", statusCode, "headers", headerName))
                        )
                    )
                }
            }
        }
        // Runs after all operations are processed, over every schema the visitor reaches, and
        // location is the key path used to build the pointer.
        visitSchemas(rawRoot) { node, location ->
            checkArraySchemaItems(context, config, node, location)
        }
    }

    // Array schemas under parameters are skipped; elsewhere a missing "items" is reported.
    private fun checkArraySchemaItems(context: LintContext, config: RuleConfig, schema: JsonNode, location: List<Any>) {
        // asText(null) gives null when type is absent, so only a schema whose type is the text
        // array goes on.
        if (schema.path("type").asText(null) != "array") return
        // A segment equal to parameters anywhere in the location causes a skip, not only one
        // directly above the schema.
        if (location.map(Any::toString).contains("parameters")) return
        if (schema.has("items")) return
        context.collateFailureWithoutResolution(
            id,
            config,
            "No items schema defined for array schema defaulting to empty schema",
            SourceLocation(context.openApi.document.source, pointer(location))
        )
    }
}
