/*
 * Bundles a JSON node with the source string and pointer it came from.
 */
package io.ralraro.linter.internal.parsed

import com.fasterxml.jackson.databind.JsonNode

data class ResolvedRefTarget(
    val source: String,
    val pointer: String,
    val node: JsonNode,
)
