/*
 * Contract for a linter bound to one spec type that can lint a file path, raw text with its source
 * path, or an already-parsed document, each input kind paired with a check saying whether this
 * linter accepts it.
 */
package io.ralraro.linter.engine

import io.ralraro.linter.config.ResolvedLintConfig
import io.ralraro.linter.model.LintResult
import io.ralraro.linter.model.SpecType

interface SpecLinter {
    val specType: SpecType

    /**
     * Defaults to false, so an implementation supports JavaScript plugins only by overriding this.
     */
    val supportsJavaScriptPlugins: Boolean
        get() = false

    fun canLintFile(targetPath: String): Boolean

    fun canLintText(source: String, sourcePath: String): Boolean

    fun canLintDocument(document: Any): Boolean

    fun lintFile(target: String, config: ResolvedLintConfig): LintResult

    fun lintText(source: String, sourcePath: String, config: ResolvedLintConfig): LintResult

    fun lintDocument(document: Any, config: ResolvedLintConfig): LintResult
}
