/*
 * Pairs one path string with its PathItem and its source location.
 */
package io.ralraro.linter.engine

import io.ralraro.linter.model.SourceLocation
import io.swagger.v3.oas.models.PathItem

data class PathEntry(
    val path: String,
    val pathItem: PathItem,
    val location: SourceLocation,
)
