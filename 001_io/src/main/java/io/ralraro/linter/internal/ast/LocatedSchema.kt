/*
 * Bundles a Swagger Schema of any type parameter with its SourceLocation.
 */
package io.ralraro.linter.internal.ast

import io.ralraro.linter.internal.model.SourceLocation
import io.swagger.v3.oas.models.media.Schema

data class LocatedSchema(
    val schema: Schema<*>,
    val location: SourceLocation,
)
