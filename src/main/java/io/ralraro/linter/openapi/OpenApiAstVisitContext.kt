/*
 * Carries one walked node with its location, kind and field key, plus where it was reached from
 * through refs.
 */
package io.ralraro.linter.openapi

import com.fasterxml.jackson.databind.JsonNode
import io.ralraro.linter.model.SourceLocation

data class OpenApiAstVisitContext(
    val location: SourceLocation,
    val node: JsonNode,
    val kind: OpenApiAstNodeKind,
    val key: String? = null,
    val origin: SourceLocation = location,
    val refSite: SourceLocation? = null,
    val referencedFrom: SourceLocation? = null,
) {
    /**
     * copy keeps origin, refSite and referencedFrom unchanged, so ref provenance passes down to
     * every descendant built this way.
     */
    fun child(segment: String, childNode: JsonNode, childKind: OpenApiAstNodeKind, childKey: String? = segment): OpenApiAstVisitContext {
        return copy(
            location = location.child(segment),
            node = childNode,
            kind = childKind,
            key = childKey,
        )
    }
}
