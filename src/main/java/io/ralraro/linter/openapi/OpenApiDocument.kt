/*
 * Bundles a parsed OpenAPI model with its version, source, parser messages and raw forms; each
 * instance, copies included, gets its own source-tree cache.
 */
package io.ralraro.linter.openapi

import com.fasterxml.jackson.databind.JsonNode
import io.ralraro.linter.config.OpenApiVersion
import io.swagger.v3.oas.models.OpenAPI

data class OpenApiDocument(
    val openApi: OpenAPI,
    val version: OpenApiVersion,
    val source: String,
    val parseMessages: List<String>,
    val rawText: String? = null,
    val rawTree: Map<String, Any?>? = null,
    val rawNode: JsonNode?,
) {
    internal val sourceTreeCache: OpenApiSourceTreeCache = OpenApiSourceTreeCache(this)
}
