/*
 * Bundles a Swagger Example model with its SourceLocation as one immutable value.
 */
package io.ralraro.linter.internal.ast

import io.ralraro.linter.internal.model.SourceLocation
import io.swagger.v3.oas.models.examples.Example

data class LocatedExample(
    val example: Example,
    val location: SourceLocation,
)
