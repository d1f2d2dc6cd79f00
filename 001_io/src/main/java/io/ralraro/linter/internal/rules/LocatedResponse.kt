/*
 * Pairs a swagger ApiResponse with the SourceLocation where it sits.
 */
package io.ralraro.linter.internal.rules

import io.ralraro.linter.internal.model.SourceLocation
import io.swagger.v3.oas.models.responses.ApiResponse

internal data class LocatedResponse(
    val response: ApiResponse,
    val location: SourceLocation
)
