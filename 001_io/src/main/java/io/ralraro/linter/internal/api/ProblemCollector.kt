/*
 * Collects lint problems in report order, giving each a running emission number and keeping
 * problems of severity off but marking them suppressed.
 */
package io.ralraro.linter.internal.api

import io.ralraro.linter.internal.model.LintProblem
import io.ralraro.linter.internal.model.LintSeverity
import io.ralraro.linter.internal.model.SourceLocation

internal class ProblemCollector {
    private val problems = mutableListOf<LintProblem>()
    /**
     * Next emission number to hand out, starting at 0.
     */
    private var emissionCounter = 0

    fun add(problem: LintProblem) {
        val suppressed = suppressIfOff(problem)
        // A problem that already carries an emission order keeps it without advancing the counter;
        // otherwise it takes the current count, e.g. 3, and the counter becomes 4.
        val withOrder =
            if (suppressed.emissionOrder != null) suppressed
            else suppressed.copy(emissionOrder = emissionCounter++)
        problems.add(withOrder)
    }

    fun report(
        ruleName: String,
        severity: LintSeverity,
        message: String,
        location: SourceLocation,
        details: List<String> = emptyList(),
        secondaryLocation: SourceLocation? = null,
        hint: String? = null,
        priority: Int = 2,
    ) {
        // Always takes a fresh emission number, unlike add.
        val problem = LintProblem(
            ruleName = ruleName,
            severity = severity,
            message = message,
            locations = listOf(location),
            details = details,
            secondaryLocation = secondaryLocation,
            hint = hint,
            priority = priority,
            emissionOrder = emissionCounter++,
        )
        problems.add(suppressIfOff(problem))
    }

    /**
     * Returns a snapshot copy of the collected problems.
     */
    fun getProblems(): List<LintProblem> = problems.toList()

    // Problems whose severity is `off` are kept, but marked as suppressed.
    private fun suppressIfOff(problem: LintProblem): LintProblem =
        if (problem.severity == LintSeverity.off) problem.copy(suppressed = true) else problem
}
