/*
 * Holds a server variable's name, optional default and enum values, and its SourceLocation.
 */
package io.ralraro.linter.openapi

import io.ralraro.linter.model.SourceLocation

data class AstServerVariableEntry(
    val name: String,
    val defaultValue: String?,
    val enumValues: List<String>?,
    val location: SourceLocation,
)
