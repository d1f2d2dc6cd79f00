/*
 * Pairs one path string with the source location it came from.
 */
package io.ralraro.linter.internal.ast

import io.ralraro.linter.internal.model.SourceLocation

data class AstPathEntry(val path: String, val location: SourceLocation)
