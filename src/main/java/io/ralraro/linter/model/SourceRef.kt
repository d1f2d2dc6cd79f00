/*
 * Wraps the absolute reference string of a source.
 */
package io.ralraro.linter.model

data class SourceRef(
    val absoluteRef: String,
)
