/*
 * Pairs an OpenAPI path string with its path item and source location.
 */
package io.ralraro.linter.internal.api

import io.ralraro.linter.internal.model.SourceLocation
import io.swagger.v3.oas.models.PathItem

internal data class PathEntry(
    val path: String,
    val pathItem: PathItem,
    val location: SourceLocation,
)
