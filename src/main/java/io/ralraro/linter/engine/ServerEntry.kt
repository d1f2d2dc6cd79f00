/*
 * Records one server URL string alongside its source location.
 */
package io.ralraro.linter.engine

import io.ralraro.linter.model.SourceLocation

data class ServerEntry(
    val url: String,
    val location: SourceLocation
)
