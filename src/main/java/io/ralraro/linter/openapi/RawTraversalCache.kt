/*
 * Holds response, request-body, media-type and example entry lists together as one value.
 */
package io.ralraro.linter.openapi

internal data class RawTraversalCache(
    val responses: List<ResponseEntry>,
    val requestBodies: List<RequestBodyEntry>,
    val mediaTypes: List<MediaTypeEntry>,
    val examples: List<LocatedExample>,
)
