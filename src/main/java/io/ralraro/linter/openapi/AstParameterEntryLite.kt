/*
 * Holds one parameter's name, in, style and explode values, its boolean and array schema flags,
 * and its SourceLocation.
 */
package io.ralraro.linter.openapi

import io.ralraro.linter.model.SourceLocation

data class AstParameterEntryLite(
    val name: String?,
    val `in`: String?,
    val style: String?,
    val explode: Boolean?,
    val isBooleanSchema: Boolean,
    val isArraySchema: Boolean,
    val location: SourceLocation,
)
