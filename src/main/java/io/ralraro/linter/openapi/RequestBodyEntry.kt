/*
 * Pairs a parsed OpenAPI request body with an operation entry and its source location.
 */
package io.ralraro.linter.openapi

import io.ralraro.linter.engine.OperationEntry
import io.ralraro.linter.model.SourceLocation
import io.swagger.v3.oas.models.parameters.RequestBody

data class RequestBodyEntry(
    val operation: OperationEntry,
    val requestBody: RequestBody,
    val location: SourceLocation,
)
