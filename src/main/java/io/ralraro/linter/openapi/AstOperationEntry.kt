/*
 * Holds one operation's path, method, optional operationId, tags, response codes, security flag
 * and names, parameters, and SourceLocation.
 */
package io.ralraro.linter.openapi

import io.ralraro.linter.model.SourceLocation

data class AstOperationEntry(
    val path: String,
    val method: String,
    val operationId: String?,
    val tags: List<String>,
    val responseCodes: List<String>,
    val location: SourceLocation,
    val hasSecurityField: Boolean,
    val securityRequirementNames: List<List<String>>,
    val parameters: List<AstParameterEntryLite>,
)
