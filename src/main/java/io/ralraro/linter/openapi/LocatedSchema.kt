/*
 * Pairs a Swagger Schema of any type with its source location.
 */
package io.ralraro.linter.openapi

import io.ralraro.linter.model.SourceLocation
import io.swagger.v3.oas.models.media.Schema

data class LocatedSchema(
    val schema: Schema<*>,
    val location: SourceLocation,
)
