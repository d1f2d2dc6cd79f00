/*
 * Bundles a path key and its path-item node with one method name, that method's operation node and
 * a path list.
 */
package io.ralraro.linter

import com.fasterxml.jackson.databind.JsonNode

internal data class RawOperationEntry(
    val pathKey: String,
    val pathItem: JsonNode,
    val method: String,
    val operation: JsonNode,
    val path: List<Any>,
)
