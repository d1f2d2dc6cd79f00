/*
 * Private holder of seen integer pairs, kept in insertion order.
 */
package io.ralraro.linter.openapi

internal data class ExampleValidationState(
    val seen: MutableSet<Pair<Int, Int>> = linkedSetOf(),
)
