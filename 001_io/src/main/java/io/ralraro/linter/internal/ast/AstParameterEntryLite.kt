/*
 * Carries one parameter's name, location and style fields, nullable when absent, plus boolean
 * schema-kind flags.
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
    val location: SourceLocation
)
