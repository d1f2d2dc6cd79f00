/*
 * Wraps one absolute reference string as a value with data-class equality.
 */
package io.ralraro.linter.internal.model

data class SourceRef(val absoluteRef: String)
