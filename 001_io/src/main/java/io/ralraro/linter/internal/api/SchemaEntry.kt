/*
 * Pairs a schema name with its possibly null schema and source location.
 */
package io.ralraro.linter.internal.api

import io.ralraro.linter.internal.model.SourceLocation
import io.swagger.v3.oas.models.media.Schema

internal data class SchemaEntry(
    val name: String,
    val schema: Schema<*>?,
    val location: SourceLocation,
)
