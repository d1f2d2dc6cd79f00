/*
 * Defines the contract each linter implements: file-type checks by path, a check that a parsed
 * object suits it, and three lint entry points returning a LintResult under a ResolvedLintConfig.
 */
package io.ralraro.linter.internal.api

import io.ralraro.linter.internal.config.ResolvedLintConfig
import io.ralraro.linter.internal.model.LintResult
import io.ralraro.linter.internal.model.SpecType

/**
 * Lints specifications of a single [SpecType], from a path, from text content or from an
 * already parsed model.
 */
interface SpecLinter {
    val specType: SpecType

    fun isYamlFile(path: String): Boolean
    fun isJsonFile(path: String): Boolean
    fun canLint(parsed: Any): Boolean
    fun lintFile(path: String, config: ResolvedLintConfig): LintResult
    fun lintContent(path: String, content: String, config: ResolvedLintConfig): LintResult
    fun lintParsed(parsed: Any, config: ResolvedLintConfig): LintResult
}
