/*
 * Bundles the problem list with a LintTotals summary, which it does not compute from the list.
 */
package io.ralraro.linter.model

data class LintResult(
    val problems: List<LintProblem>,
    val totals: LintTotals,
)
