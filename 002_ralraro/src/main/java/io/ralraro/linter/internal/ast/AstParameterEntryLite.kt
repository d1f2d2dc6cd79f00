/*
 * Records one parameter's name, location kind, style and explode flag, and whether its schema is
 * boolean or array.
 */
package io.ralraro.linter.internal.ast

import io.ralraro.linter.internal.model.SourceLocation

data class AstParameterEntryLite(
    val name: String?,
    val `in`: String?,
    val style: String?,
    val explode: Boolean?,
    val isBooleanSchema: Boolean,
    val isArraySchema: Boolean,
    val location: SourceLocation,
)
