/*
 * Holds an example value, where it sits, and an optional from location.
 */
package io.ralraro.linter.openapi

import io.ralraro.linter.model.SourceLocation

data class ExampleCandidate(
    val value: Any?,
    val location: SourceLocation,
    val from: SourceLocation? = null,
)
