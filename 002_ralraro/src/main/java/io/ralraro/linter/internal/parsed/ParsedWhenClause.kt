/*
 * Pairs a ParsedSubject with a map of must entries whose values may be null.
 */
package io.ralraro.linter.internal.parsed

data class ParsedWhenClause(
    val on: ParsedSubject,
    val must: Map<String, Any?>,
)
