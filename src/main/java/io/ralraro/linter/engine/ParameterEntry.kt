/*
 * Carries one parameter with its owner kind, path, source location and a nullable method; from
 * defaults to null.
 */
package io.ralraro.linter.engine

import io.ralraro.linter.model.SourceLocation
import io.swagger.v3.oas.models.PathItem
import io.swagger.v3.oas.models.parameters.Parameter

data class ParameterEntry(
    val ownerType: ParameterOwnerType,
    val path: String,
    val method: PathItem.HttpMethod?,
    val parameter: Parameter,
    val location: SourceLocation,
    val from: SourceLocation? = null,
)
