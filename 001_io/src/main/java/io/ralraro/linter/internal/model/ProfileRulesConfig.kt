/*
 * Holds rule lists to extend, include and exclude, plus RuleConfig overrides by rule id, all empty
 * by default.
 */
package io.ralraro.linter.internal.model

data class ProfileRulesConfig(
    val extends: List<String> = emptyList(),
    val include: List<String> = emptyList(),
    val exclude: List<String> = emptyList(),
    val override: Map<String, RuleConfig> = emptyMap(),
)
