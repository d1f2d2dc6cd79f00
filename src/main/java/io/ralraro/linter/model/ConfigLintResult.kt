/*
 * Wraps a list of problem messages in one immutable result value.
 */
package io.ralraro.linter.model

data class ConfigLintResult(
    val problems: List<String>,
)
