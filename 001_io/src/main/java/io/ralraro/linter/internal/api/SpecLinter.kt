/*
 * Defines the contract each linter implements: file-type checks by path, a check that a parsed
 * object suits it, and three lint entry points returning a LintResult under a LintConfig2.
 */
package io.ralraro.linter.internal.api

import io.ralraro.linter.internal.config.LintConfig2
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
    fun lintFile(path: String, config: LintConfig2): LintResult
    fun lintContent(path: String, content: String, config: LintConfig2): LintResult
    fun lintParsed(parsed: Any, config: LintConfig2): LintResult
}
