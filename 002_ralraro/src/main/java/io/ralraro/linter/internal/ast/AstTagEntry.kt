/*
 * Records one tag's optional name and description with its source location.
 */
package io.ralraro.linter.internal.ast

import io.ralraro.linter.internal.model.SourceLocation

data class AstTagEntry(
    val name: String?,
    val description: String?,
    val location: SourceLocation,
)
