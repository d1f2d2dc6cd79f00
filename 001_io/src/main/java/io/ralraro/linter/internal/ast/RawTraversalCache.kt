/*
 * Groups response, request-body, media-type and example lists into one value visible only in this
 * file.
 */
package io.ralraro.linter.internal.ast

private data class RawTraversalCache(
    val responses: List<ResponseEntry>,
    val requestBodies: List<RequestBodyEntry>,
    val mediaTypes: List<MediaTypeEntry>,
    val examples: List<LocatedExample>,
)
