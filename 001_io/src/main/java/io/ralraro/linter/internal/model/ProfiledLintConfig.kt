/*
 * Combines profile settings from two sources, with the argument taking priority.
 */
package io.ralraro.linter.internal.model

data class ProfiledLintConfig(
    val rules: Map<String, RuleConfig> = emptyMap(),
    val profiles: Map<String, ProfileConfig> = emptyMap()
)

/**
 * Lists are concatenated and de-duplicated; types come from other unless it is empty.
 */
fun ProfileConfig.deepMerge(other: ProfileConfig) = ProfileConfig(
    extends = (this.extends + other.extends).distinct(),
    types = other.types.ifEmpty { this.types },
    rules = this.rules.deepMerge(other.rules)
)

/**
 * On duplicate override keys, the value from other wins.
 */
fun ProfileRulesConfig.deepMerge(other: ProfileRulesConfig) = ProfileRulesConfig(
    extends = (this.extends + other.extends).distinct(),
    include = (this.include + other.include).distinct(),
    exclude = (this.exclude + other.exclude).distinct(),
    override = this.override + other.override
)
