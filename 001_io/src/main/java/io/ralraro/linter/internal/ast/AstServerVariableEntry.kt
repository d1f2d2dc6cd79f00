/*
 * Describes a named server variable with optional default and enum values, plus its location.
 */
package io.ralraro.linter.internal.ast

import io.ralraro.linter.internal.model.SourceLocation

data class AstServerVariableEntry(
    val name: String,
    val defaultValue: String?,
    val enumValues: List<String>?,
    val location: SourceLocation
)
