/*
 * Describes one operation by path and method, with an optional operationId, tags, response codes,
 * parameters and location.
 */
package io.ralraro.linter.internal.ast

import io.ralraro.linter.internal.model.SourceLocation

/**
 * Security is held as a flag plus a list of lists, so an empty list alone need not mean no
 * security field.
 */
data class AstOperationEntry(
    val path: String,
    val method: String,
    val operationId: String?,
    val tags: List<String>,
    val responseCodes: List<String>,
    val location: SourceLocation,
    val hasSecurityField: Boolean,
    val securityRequirementNames: List<List<String>>,
    val parameters: List<ParameterEntry>,
)
