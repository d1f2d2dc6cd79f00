/*
 * Holds a Jackson JsonNode together with a source string and a pointer string.
 */
package io.ralraro.linter.internal.ast

import com.fasterxml.jackson.databind.JsonNode

data class ResolvedNode(
    val node: JsonNode,
    val source: String,
    val pointer: String,
)
