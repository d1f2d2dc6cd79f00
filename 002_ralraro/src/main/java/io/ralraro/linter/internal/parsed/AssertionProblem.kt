/*
 * Holds one problem found by an assertion; its location and its message may each be null.
 */
package io.ralraro.linter.internal.parsed

import io.ralraro.linter.internal.model.SourceLocation

internal data class AssertionProblem(
    val location: SourceLocation?,
    val message: String?
)
