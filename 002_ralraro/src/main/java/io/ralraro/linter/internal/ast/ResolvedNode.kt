/*
 * Holds a JSON node together with the source and the pointer where it was located.
 */
package io.ralraro.linter.internal.ast

import com.fasterxml.jackson.databind.JsonNode

internal data class ResolvedNode(val node: JsonNode, val source: String, val pointer: String)
