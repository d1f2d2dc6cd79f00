/*
 * Carries one operation's JSON node with its path key, path item, method and location path.
 */
package io.ralraro.linter.internal

import com.fasterxml.jackson.databind.JsonNode

internal data class RawOperationEntry(
    val pathKey: String,
    val pathItem: JsonNode,
    val method: String,
    val operation: JsonNode,
    val path: List<Any>,
)
