/*
 * Gathers lint problems in one list, dropping any at off severity and stamping the rest with a
 * running emission number.
 */
package io.ralraro.linter.engine

import io.ralraro.linter.model.LintProblem
import io.ralraro.linter.model.LintSeverity
import io.ralraro.linter.model.SourceLocation

class ProblemCollator {
    private val collected = mutableListOf<LintProblem>()
    /**
     * Next emission number to hand out; it advances only when a kept problem needs a number, so
     * off problems leave no gaps.
     */
    private var emissionCounter: Int = 0

    fun collate(problem: LintProblem) {
        if (problem.severity == LintSeverity.off) return

        // A preset emissionOrder is kept without advancing the counter: with the counter at 3, a
        // preset 7 stays 7 and the next fresh problem gets 3.
        val ordered = if (problem.emissionOrder == null) {
            problem.copy(emissionOrder = emissionCounter++)
        } else {
            problem
        }

        collected.add(ordered)
    }

    fun collate(
        ruleId: String,
        severity: LintSeverity,
        message: String,
        location: SourceLocation,
        suggest: List<String> = emptyList(),
        from: SourceLocation? = null,
        reference: String? = null,
        phaseOrder: Int = 2,
    ) {
        if (severity == LintSeverity.off) return

        collected.add(
            LintProblem(
                ruleId = ruleId,
                severity = severity,
                message = message,
                location = listOf(location),
                suggest = suggest,
                from = from,
                reference = reference,
                phaseOrder = phaseOrder,
                emissionOrder = emissionCounter++,
            ),
        )
    }

    /**
     * Returns a copy, so later collate calls leave an earlier result unchanged.
     */
    fun problems(): List<LintProblem> = collected.toList()
}
