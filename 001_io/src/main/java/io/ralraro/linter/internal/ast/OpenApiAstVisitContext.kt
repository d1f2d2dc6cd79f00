/*
 * Describes one visit position in the OpenAPI JSON tree: location, JsonNode, kind and key, plus
 * origin, which defaults to location.
 */
package io.ralraro.linter.internal.ast

import com.fasterxml.jackson.databind.JsonNode
import io.ralraro.linter.internal.model.SourceLocation

data class OpenApiAstVisitContext(
    val location: SourceLocation,
    val node: JsonNode,
    val kind: AstNodeKind,
    val key: String? = null,
    val origin: SourceLocation = location,
    val refSite: SourceLocation? = null,
    val referencedFrom: SourceLocation? = null,
) {
    /**
     * Child contexts extend location by segment but copy origin, refSite and referencedFrom
     * unchanged.
     */
    fun child(
        segment: String,
        node: JsonNode,
        kind: AstNodeKind,
        key: String? = segment,
    ): OpenApiAstVisitContext {
        return copy(location = location.child(segment), node = node, kind = kind, key = key)
    }
}
