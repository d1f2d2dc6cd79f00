/*
 * Pairs an operation's source location with its kind, file-private.
 */
package io.ralraro.linter.openapi

import io.ralraro.linter.engine.OperationKind
import io.ralraro.linter.model.SourceLocation

private data class RawOperationSite(
    val location: SourceLocation,
    val kind: OperationKind,
)
