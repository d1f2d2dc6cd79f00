/*
 * Immutable value holding a subject's type, property path, parent-key include and exclude lists,
 * and optional match string.
 */
package io.ralraro.linter.internal.parsed

data class ParsedSubject(
    val type: String,
    val property: List<String>,
    val filterInParentKeys: List<String>,
    val filterOutParentKeys: List<String>,
    val matchParentKeys: String?,
)
