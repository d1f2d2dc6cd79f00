/*
 * Groups a profile's extends list, type names and rule settings, each empty by default.
 */
package io.ralraro.linter.internal.model

data class ProfileConfig(
    val extends: List<String> = emptyList(),
    val types: List<String> = emptyList(),
    val rules: ProfileRulesConfig = ProfileRulesConfig(),
)
