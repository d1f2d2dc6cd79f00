/*
 * Pairs a Swagger RequestBody with an ApiOperation and a SourceLocation, and compares entries by
 * all three fields.
 */
package io.ralraro.linter.internal.ast

import io.ralraro.linter.internal.api.ApiOperation
import io.ralraro.linter.internal.model.SourceLocation
import io.swagger.v3.oas.models.parameters.RequestBody

data class RequestBodyEntry(
    val operation: ApiOperation,
    val requestBody: RequestBody,
    val location: SourceLocation,
)
