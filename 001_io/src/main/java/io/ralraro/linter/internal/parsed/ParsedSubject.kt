/*
 * Plain immutable value holding a type, property names and parent-key filters, with an optional
 * matchParentKeys.
 */
package io.ralraro.linter.internal.parsed

internal data class ParsedSubject(
    val type: String,
    val property: List<String>,
    val filterInParentKeys: List<String>,
    val filterOutParentKeys: List<String>,
    val matchParentKeys: String?,
)
