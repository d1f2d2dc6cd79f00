/*
 * Holds a source string and pointer string with a root Jackson JsonNode.
 */
package io.ralraro.linter.internal.ast

import com.fasterxml.jackson.databind.JsonNode

data class ResolvedRefTarget(
    val source: String,
    val pointer: String,
    val root: JsonNode,
)
