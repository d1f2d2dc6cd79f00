/*
 * Private state holding a mutable set of integer pairs named seen.
 */
package io.ralraro.linter.internal.ast

private data class ExampleValidationState(
    val seen: MutableSet<Pair<Int, Int>> = mutableSetOf(),
)
