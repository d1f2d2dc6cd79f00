/*
 * Wraps a list of problem messages in one immutable result value.
 */
package io.ralraro.linter.internal.model

data class ConfigLintResult(
    val problems: List<String>,
)
