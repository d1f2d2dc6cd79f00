/*
 * Pairs a Swagger Example model with its source location.
 */
package io.ralraro.linter.openapi

import io.ralraro.linter.model.SourceLocation
import io.swagger.v3.oas.models.examples.Example

data class LocatedExample(
    val example: Example,
    val location: SourceLocation,
)
