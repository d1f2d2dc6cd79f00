/*
 * Wraps a type name as a PropertySpec, which is what typeRef returns.
 */
package io.ralraro.linter.internal.parsed

data class NamedType(val type: String) : PropertySpec
