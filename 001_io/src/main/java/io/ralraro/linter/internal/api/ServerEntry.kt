/*
 * Pairs a server URL string with its source location in the spec.
 */
package io.ralraro.linter.internal.api

import io.ralraro.linter.internal.model.SourceLocation

internal data class ServerEntry(
    val url: String,
    val location: SourceLocation,
)
