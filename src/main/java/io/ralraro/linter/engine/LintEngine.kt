/*
 * Dispatches a file path, raw text or parsed document to the first spec linter that accepts it, in
 * list order. Each result then has the config's ignore rules applied and its totals recounted.
 * When no linter accepts the input, it returns a single unsupported-specification error instead.
 */
package io.ralraro.linter.engine

import io.ralraro.linter.config.ResolvedLintConfig
import io.ralraro.linter.model.LintProblem
import io.ralraro.linter.model.LintResult
import io.ralraro.linter.model.LintSeverity
import io.ralraro.linter.model.LintTotals
import io.ralraro.linter.model.SourceLocation

class LintEngine(
    private val specLinters: List<SpecLinter>,
) {
    fun lintFile(
        target: String,
        config: ResolvedLintConfig,
    ): LintResult {
        // The target is resolved through the config before linters are asked, and the same
        // resolved path is reported when none match.
        return findFileLinter(target, config)
            ?.lintFile(target, config)
            ?.applyIgnores(config)
            ?: unsupportedSpecResult(
                sourcePath = config.resolveTarget(target),
                message = "Unable to determine a supported spec type for file '$target'.",
            )
    }

    fun lintText(
        source: String,
        sourcePath: String,
        config: ResolvedLintConfig,
    ): LintResult {
        return findTextLinter(source, sourcePath)
            ?.lintText(source, sourcePath, config)
            ?.applyIgnores(config)
            ?: unsupportedSpecResult(
                sourcePath = sourcePath,
                message = "Unable to determine a supported spec type for document '$sourcePath'.",
            )
    }

    fun lintDocument(
        document: Any,
        config: ResolvedLintConfig,
    ): LintResult {
        return findDocumentLinter(document)
            ?.lintDocument(document, config)
            ?.applyIgnores(config)
            ?: unsupportedSpecResult(
                sourcePath = "inline-document",
                message = "Unable to determine a supported spec type for document of type '${document::class.qualifiedName}'.",
            )
    }

    private fun findFileLinter(
        target: String,
        config: ResolvedLintConfig,
    ): SpecLinter? {
        val path = resolveTargetPath(target, config)
        // Order matters: an earlier linter in specLinters wins over a later one that would also
        // accept the path.
        return specLinters.firstOrNull { it.canLintFile(path) }
    }

    private fun findTextLinter(
        source: String,
        sourcePath: String,
    ): SpecLinter? {
        return specLinters.firstOrNull { it.canLintText(source, sourcePath) }
    }

    private fun findDocumentLinter(document: Any): SpecLinter? {
        return specLinters.firstOrNull { it.canLintDocument(document) }
    }

    private fun resolveTargetPath(
        target: String,
        config: ResolvedLintConfig,
    ): String {
        return config.resolveTarget(target)
    }

    /**
     * Every problem goes through config.ignoreProblem, then the totals are rebuilt from the
     * updated list, so any counts from the linter are replaced. The copy sets problems and totals
     * by position.
     */
    private fun LintResult.applyIgnores(config: ResolvedLintConfig): LintResult {
        val updatedProblems = problems.map(config::ignoreProblem)
        return copy(
            updatedProblems,
            countTotals(updatedProblems),
        )
    }

    /**
     * Ignored problems count only as ignored; for example, two errors with one ignored plus one
     * warning gives errors 1, warnings 1, ignored 1.
     */
    private fun countTotals(problems: List<LintProblem>): LintTotals {
        val errors = problems.count { !it.ignored && it.severity == LintSeverity.error }
        val warnings = problems.count { !it.ignored && it.severity == LintSeverity.warn }
        val ignored = problems.count { it.ignored }
        return LintTotals(errors, warnings, ignored)
    }

    private fun unsupportedSpecResult(
        sourcePath: String,
        message: String,
    ): LintResult {
        return errorResult(
            ruleId = UNSUPPORTED_SPEC_TYPE_RULE_ID,
            sourcePath = sourcePath,
            message = message,
        )
    }

    private fun errorResult(
        ruleId: String,
        sourcePath: String,
        message: String,
    ): LintResult {
        // A single error with pointer "#/" marks the whole document as the location.
        return LintResult(
            listOf(
                LintProblem(
                    ruleId,
                    LintSeverity.error,
                    message,
                    listOf(SourceLocation(sourcePath, "#/")),
                ),
            ),
            LintTotals(1, 0, 0),
        )
    }

    companion object {
        const val UNSUPPORTED_SPEC_TYPE_RULE_ID = "unsupported-specification"
    }
}
