/*
 * Records one server variable's name, optional default and optional enum values, with its source
 * location.
 */
package io.ralraro.linter.internal.ast

import io.ralraro.linter.internal.model.SourceLocation

data class AstServerVariableEntry(
    val name: String,
    val defaultValue: String?,
    val enumValues: List<String>?,
    val location: SourceLocation,
)
