/*
 * Pairs one path string with its source location.
 */
package io.ralraro.linter.internal.ast

import io.ralraro.linter.internal.model.SourceLocation

data class AstPathEntry(
    val path: String,
    val location: SourceLocation
)
