/*
 * Pairs a value of any type, which may be null, with its source location.
 */
package io.ralraro.linter.internal.parsed

import io.ralraro.linter.internal.model.SourceLocation

internal data class AssertionInput(
    val value: Any?,
    val location: SourceLocation
)
