/*
 * Holds one example validation failure: its message, location, optional from location and resolve
 * flag.
 */
package io.ralraro.linter.internal.rules

import io.ralraro.linter.internal.model.SourceLocation

internal data class ExampleValidationFailure(
    val defaultMessage: String,
    val location: SourceLocation,
    val from: SourceLocation? = null,
    val resolveLocation: Boolean = true,
)
