/*
 * Records one server's URL, which may be null, with its variables and source location.
 */
package io.ralraro.linter.internal.ast

import io.ralraro.linter.internal.model.SourceLocation

data class AstServerEntry(
    val url: String?,
    val location: SourceLocation,
    val variables: List<AstServerVariableEntry>,
)
