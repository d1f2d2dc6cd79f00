/*
 * Pairs a parameter's JSON node with a path list of mixed-type segments.
 */
package io.ralraro.linter

import com.fasterxml.jackson.databind.JsonNode

internal data class RawParameterEntry(
    val parameter: JsonNode,
    val path: List<Any>,
)
