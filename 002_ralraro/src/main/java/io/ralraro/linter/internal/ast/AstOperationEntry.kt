/*
 * Records one operation's path, method, operation id, tags, response codes, security requirements
 * and parameters, together with its source location.
 */
package io.ralraro.linter.internal.ast

import io.ralraro.linter.internal.model.SourceLocation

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
