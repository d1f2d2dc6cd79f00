/*
 * Holds a tag's optional name and description along with its SourceLocation.
 */
package io.ralraro.linter.openapi

import io.ralraro.linter.model.SourceLocation

data class AstTagEntry(
    val name: String?,
    val description: String?,
    val location: SourceLocation,
)
