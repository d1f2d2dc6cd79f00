/*
 * Holds the source, JSON pointer and root JSON tree of a resolved reference.
 */
package io.ralraro.linter.openapi

import com.fasterxml.jackson.databind.JsonNode

data class ResolvedRefTarget(
    val source: String,
    val pointer: String,
    val root: JsonNode,
)
