/*
 * Pairs a ParsedSubject with the `must` map, compared structurally as a data class.
 */
package io.ralraro.linter.internal.parsed

internal data class ParsedWhenClause(
    val on: ParsedSubject,
    val must: Map<String, Any>,
)
