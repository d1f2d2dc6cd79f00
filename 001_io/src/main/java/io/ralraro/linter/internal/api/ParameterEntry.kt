/*
 * Holds one OpenAPI parameter with its owner kind, path, optional HTTP method, source location and
 * an optional second location.
 */
package io.ralraro.linter.internal.api

import io.ralraro.linter.internal.model.SourceLocation
import io.swagger.v3.oas.models.PathItem
import io.swagger.v3.oas.models.parameters.Parameter

internal data class ParameterEntry(
    val ownerType: OwnerType,
    val path: String,
    val method: PathItem.HttpMethod?,
    val parameter: Parameter,
    val location: SourceLocation,
    val from: SourceLocation? = null,
)
