/*
 * Pairs a possibly null value with its source location as assertion input.
 */
package io.ralraro.linter.engine

import io.ralraro.linter.model.SourceLocation

data class AssertionInput(
    val value: String?,
    val location: SourceLocation,
)
