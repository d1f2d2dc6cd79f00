/*
 * Holds a named Swagger schema, which may be null, together with its source location.
 */
package io.ralraro.linter.engine

import io.ralraro.linter.model.SourceLocation
import io.swagger.v3.oas.models.media.Schema

data class SchemaEntry(
    val name: String,
    val schema: Schema<*>?,
    val location: SourceLocation
)
