/*
 * Holds a tag name, its optional description and its source location.
 */
package io.ralraro.linter.engine

import io.ralraro.linter.model.SourceLocation

data class TagEntry(
    val name: String,
    val description: String?,
    val location: SourceLocation
)
