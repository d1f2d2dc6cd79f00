/*
 * Immutable record bundling a source, a pointer and a Jackson JsonNode, compared structurally.
 */
package io.ralraro.linter.internal.parsed

import com.fasterxml.jackson.databind.JsonNode

internal data class ResolvedRefTarget(
    val source: String,
    val pointer: String,
    val node: JsonNode,
)
