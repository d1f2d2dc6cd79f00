/*
 * Pairs a failure message with its location, optional origin and resolve flag.
 */
package io.ralraro.linter.rule

import io.ralraro.linter.model.SourceLocation

data class ExampleValidationFailure(
    val defaultMessage: String,
    val location: SourceLocation,
    val from: SourceLocation? = null,
    val resolveLocation: Boolean = true,
)
