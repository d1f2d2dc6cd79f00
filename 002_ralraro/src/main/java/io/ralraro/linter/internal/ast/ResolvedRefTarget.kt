/*
 * Records the source and pointer that a reference resolves to, plus a root JSON node.
 */
package io.ralraro.linter.internal.ast

import com.fasterxml.jackson.databind.JsonNode

internal data class ResolvedRefTarget(
    val source: String,
    val pointer: String,
    val root: JsonNode
)
