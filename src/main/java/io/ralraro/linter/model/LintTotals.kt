/*
 * Holds plain counts of errors, warnings and ignored problems, with no checks on their values.
 */
package io.ralraro.linter.model

data class LintTotals(
    val errors: Int,
    val warnings: Int,
    val ignored: Int,
)
