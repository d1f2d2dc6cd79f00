/*
 * Ties a Swagger ApiResponse to an ApiOperation, a status code and a SourceLocation; the code is a
 * String, so keys such as "default" fit.
 */
package io.ralraro.linter.internal.ast

import io.ralraro.linter.internal.api.ApiOperation
import io.ralraro.linter.internal.model.SourceLocation
import io.swagger.v3.oas.models.responses.ApiResponse

data class ResponseEntry(
    val operation: ApiOperation,
    val statusCode: String,
    val response: ApiResponse,
    val location: SourceLocation,
)
