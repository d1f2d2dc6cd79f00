/*
 * Holds a server's optional url, its SourceLocation and its variable entries.
 */
package io.ralraro.linter.openapi

import io.ralraro.linter.model.SourceLocation

data class AstServerEntry(
    val url: String?,
    val location: SourceLocation,
    val variables: List<AstServerVariableEntry>,
)
