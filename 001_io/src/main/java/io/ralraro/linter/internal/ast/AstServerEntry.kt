/*
 * Holds a server's optional URL, its source location and its variables.
 */
package io.ralraro.linter.internal.ast

import io.ralraro.linter.internal.model.SourceLocation

data class AstServerEntry(val url: String?, val location: SourceLocation, val variables: List<AstServerVariableEntry>)
