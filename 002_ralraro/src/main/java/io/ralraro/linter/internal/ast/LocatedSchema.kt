/*
 * Pairs a swagger Schema of any type with its source location.
 */
package io.ralraro.linter.internal.ast

import io.ralraro.linter.internal.model.SourceLocation
import io.swagger.v3.oas.models.media.Schema

data class LocatedSchema(
    val schema: Schema<*>,
    val location: SourceLocation
)
