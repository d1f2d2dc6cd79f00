/*
 * Pairs a path string with the SourceLocation recorded for it.
 */
package io.ralraro.linter.openapi

import io.ralraro.linter.model.SourceLocation

data class AstPathEntry(
    val path: String,
    val location: SourceLocation,
)
