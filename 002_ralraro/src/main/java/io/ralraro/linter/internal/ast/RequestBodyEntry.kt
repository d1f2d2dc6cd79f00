/*
 * Pairs a request body with the operation that declares it and the source location where it was
 * found.
 */
package io.ralraro.linter.internal.ast

import io.ralraro.linter.internal.openapi.ApiOperation
import io.ralraro.linter.internal.model.SourceLocation
import io.swagger.v3.oas.models.parameters.RequestBody

internal data class RequestBodyEntry(
    val operation: ApiOperation,
    val requestBody: RequestBody,
    val location: SourceLocation
)
