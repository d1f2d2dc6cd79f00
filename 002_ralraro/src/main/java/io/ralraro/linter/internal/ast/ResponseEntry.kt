/*
 * Ties one response to its operation, its status code kept as a string, and its source location.
 */
package io.ralraro.linter.internal.ast

import io.ralraro.linter.internal.openapi.ApiOperation
import io.ralraro.linter.internal.model.SourceLocation
import io.swagger.v3.oas.models.responses.ApiResponse

internal data class ResponseEntry(
    val operation: ApiOperation,
    val statusCode: String,
    val response: ApiResponse,
    val location: SourceLocation
)
