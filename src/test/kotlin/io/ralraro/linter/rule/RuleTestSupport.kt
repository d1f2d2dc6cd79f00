package io.ralraro.linter.rule

import io.ralraro.linter.api.RalraroLinter
import io.ralraro.linter.model.LintProblem
import java.nio.file.Files
import kotlin.io.path.writeText

// Lints a spec (YAML or JSON text) with only the given rules on, at error, and returns their problems.
internal fun problems(spec: String, vararg ruleIds: String): List<LintProblem> =
    lint(spec, ruleIds.joinToString("") { "  $it: error\n" }, ruleIds.toSet())

// Lints with one rule on, at error, given options (one YAML line each) through a detailed entry.
internal fun withOptions(spec: String, ruleId: String, vararg lines: String): List<LintProblem> =
    lint(spec, "  $ruleId:\n    severity: error\n" + lines.joinToString("") { "    $it\n" }, setOf(ruleId))

private fun lint(spec: String, rules: String, ruleIds: Set<String>): List<LintProblem> {
    val dir = Files.createTempDirectory("rule-test")
    dir.resolve("ralraro-linter.yaml").writeText("rules:\n$rules")
    val path = dir.resolve("api.yaml").also { it.writeText(spec.trimIndent()) }
    return RalraroLinter.lintFile(path.toString(), RalraroLinter.loadConfig(workingDirectory = dir)).problems
        .filter { it.ruleId in ruleIds }
}

internal fun List<LintProblem>.pointers(): List<String?> = map { it.location.first().pointer }
