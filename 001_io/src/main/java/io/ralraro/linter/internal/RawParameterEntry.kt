/*
 * Carries one parameter's JSON node together with its location path.
 */
package io.ralraro.linter.internal

import com.fasterxml.jackson.databind.JsonNode

internal data class RawParameterEntry(
    val parameter: JsonNode,
    val path: List<Any>,
)
