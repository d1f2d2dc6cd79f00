/*
 * Bundles the responses, request bodies, media types and examples gathered into separate lists.
 */
package io.ralraro.linter.internal.ast

internal data class RawTraversalCache(
    val responses: List<ResponseEntry>,
    val requestBodies: List<RequestBodyEntry>,
    val mediaTypes: List<MediaTypeEntry>,
    val examples: List<LocatedExample>
)
