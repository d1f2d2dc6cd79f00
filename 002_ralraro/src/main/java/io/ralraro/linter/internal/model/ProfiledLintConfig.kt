/*
 * Lint settings: plugin strings, plus rule and profile configs keyed by string, each defaulting
 * empty.
 */
package io.ralraro.linter.internal.model

data class ProfiledLintConfig(
    val plugins: List<String> = emptyList(),
    val rules: Map<String, RuleConfig> = emptyMap(),
    val profiles: Map<String, ProfileConfig> = emptyMap(),
)
