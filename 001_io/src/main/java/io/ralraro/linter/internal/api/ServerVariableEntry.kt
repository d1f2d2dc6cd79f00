/*
 * Holds one server variable by name together with its server URL and source location.
 */
package io.ralraro.linter.internal.api

import io.ralraro.linter.internal.model.SourceLocation
import io.swagger.v3.oas.models.servers.ServerVariable

internal data class ServerVariableEntry(
    val serverUrl: String,
    val variableName: String,
    val variable: ServerVariable,
    val location: SourceLocation,
)
