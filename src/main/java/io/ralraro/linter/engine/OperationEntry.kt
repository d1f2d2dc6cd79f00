/*
 * Bundles one operation with its path, HTTP method and source location; kind defaults to PATH when
 * not given.
 */
package io.ralraro.linter.engine

import io.ralraro.linter.model.SourceLocation
import io.swagger.v3.oas.models.Operation
import io.swagger.v3.oas.models.PathItem

data class OperationEntry(
    val path: String,
    val method: PathItem.HttpMethod,
    val operation: Operation,
    val location: SourceLocation,
    val kind: OperationKind = OperationKind.PATH,
)
