/*
 * Wraps a Jackson JsonNode with its type name, source location, optional key and parent type, and
 * its ancestor entries.
 */
package io.ralraro.linter.internal.parsed

import com.fasterxml.jackson.databind.JsonNode
import io.ralraro.linter.internal.model.SourceLocation

internal data class IndexedNode(
    val type: String,
    val node: JsonNode,
    val key: String?,
    val parentType: String?,
    val location: SourceLocation,
    val ancestors: List<IndexedNode>
)
