/*
 * Pairs a parsed OpenAPI response with an operation entry, a status code and a source location.
 */
package io.ralraro.linter.openapi

import io.ralraro.linter.engine.OperationEntry
import io.ralraro.linter.model.SourceLocation
import io.swagger.v3.oas.models.responses.ApiResponse

/**
 * The status code is a String because OpenAPI response keys can be "default" as well as numbers.
 */
data class ResponseEntry(
    val operation: OperationEntry,
    val statusCode: String,
    val response: ApiResponse,
    val location: SourceLocation,
)
