/*
 * File-private holder for a mutable set of seen integer pairs.
 */
package io.ralraro.linter.internal.ast

private data class ExampleValidationState(
    val seen: MutableSet<Pair<Int, Int>> = mutableSetOf()
)
