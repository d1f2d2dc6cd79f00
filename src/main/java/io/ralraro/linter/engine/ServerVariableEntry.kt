/*
 * Ties a Swagger server variable to its variable name, a server URL string and its source
 * location.
 */
package io.ralraro.linter.engine

import io.ralraro.linter.model.SourceLocation
import io.swagger.v3.oas.models.servers.ServerVariable

data class ServerVariableEntry(
    val serverUrl: String,
    val variableName: String,
    val variable: ServerVariable,
    val location: SourceLocation
)
