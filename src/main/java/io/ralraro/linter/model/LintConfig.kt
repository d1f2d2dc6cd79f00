/*
 * Works out which rules, preprocessors and decorators apply to a document of a given OpenAPI
 * version, for both LintConfig and ApiAliasConfig. Each public xFor function takes the
 * version-independent map and adds the map for one version, which versionedConfig picks out of the
 * four per-version maps. Because Map plus keeps the right-hand value on a duplicate key, a
 * version-specific entry replaces a general entry of the same name.
 */
package io.ralraro.linter.model

import io.ralraro.linter.config.OpenApiVersion

/**
 * Holds a lint setup as extends and plugins lists plus named RuleConfig maps for rules,
 * preprocessors and decorators, both general and per OAS version, and the API aliases under apis.
 */
data class LintConfig(
    val extends: List<String> = emptyList(),
    val plugins: List<String> = emptyList(),
    val rules: Map<String, RuleConfig> = emptyMap(),
    val preprocessors: Map<String, RuleConfig> = emptyMap(),
    val decorators: Map<String, RuleConfig> = emptyMap(),
    val oas2Rules: Map<String, RuleConfig> = emptyMap(),
    val oas3_0Rules: Map<String, RuleConfig> = emptyMap(),
    val oas3_1Rules: Map<String, RuleConfig> = emptyMap(),
    val oas3_2Rules: Map<String, RuleConfig> = emptyMap(),
    val oas2Preprocessors: Map<String, RuleConfig> = emptyMap(),
    val oas3_0Preprocessors: Map<String, RuleConfig> = emptyMap(),
    val oas3_1Preprocessors: Map<String, RuleConfig> = emptyMap(),
    val oas3_2Preprocessors: Map<String, RuleConfig> = emptyMap(),
    val oas2Decorators: Map<String, RuleConfig> = emptyMap(),
    val oas3_0Decorators: Map<String, RuleConfig> = emptyMap(),
    val oas3_1Decorators: Map<String, RuleConfig> = emptyMap(),
    val oas3_2Decorators: Map<String, RuleConfig> = emptyMap(),
    val apis: Map<String, ApiAliasConfig> = emptyMap(),
)

/**
 * Example: rules {"x" to A, "y" to B} plus oas3_1Rules {"x" to C} gives {"x" to C, "y" to B} for
 * OAS3_1. The other versions' maps are never consulted.
 */
fun LintConfig.rulesFor(version: OpenApiVersion): Map<String, RuleConfig> =
    rules + versionRulesFor(version)

fun LintConfig.preprocessorsFor(version: OpenApiVersion): Map<String, RuleConfig> =
    preprocessors + versionPreprocessorsFor(version)

fun LintConfig.decoratorsFor(version: OpenApiVersion): Map<String, RuleConfig> =
    decorators + versionDecoratorsFor(version)

fun LintConfig.versionRulesFor(version: OpenApiVersion): Map<String, RuleConfig> = versionedConfig(
    version = version,
    oas2 = oas2Rules,
    oas30 = oas3_0Rules,
    oas31 = oas3_1Rules,
    oas32 = oas3_2Rules,
)

fun LintConfig.versionPreprocessorsFor(version: OpenApiVersion): Map<String, RuleConfig> =
    versionedConfig(
        version = version,
        oas2 = oas2Preprocessors,
        oas30 = oas3_0Preprocessors,
        oas31 = oas3_1Preprocessors,
        oas32 = oas3_2Preprocessors,
    )

fun LintConfig.versionDecoratorsFor(version: OpenApiVersion): Map<String, RuleConfig> =
    versionedConfig(
        version = version,
        oas2 = oas2Decorators,
        oas30 = oas3_0Decorators,
        oas31 = oas3_1Decorators,
        oas32 = oas3_2Decorators,
    )

/**
 * Alias config resolves its own maps the same way; nothing here merges them with LintConfig's
 * maps.
 */
fun ApiAliasConfig.rulesFor(version: OpenApiVersion): Map<String, RuleConfig> =
    rules + versionRulesFor(version)

fun ApiAliasConfig.preprocessorsFor(version: OpenApiVersion): Map<String, RuleConfig> =
    preprocessors + versionPreprocessorsFor(version)

fun ApiAliasConfig.decoratorsFor(version: OpenApiVersion): Map<String, RuleConfig> =
    decorators + versionDecoratorsFor(version)

fun ApiAliasConfig.versionRulesFor(version: OpenApiVersion): Map<String, RuleConfig> = versionedConfig(
    version = version,
    oas2 = oas2Rules,
    oas30 = oas3_0Rules,
    oas31 = oas3_1Rules,
    oas32 = oas3_2Rules,
)

fun ApiAliasConfig.versionPreprocessorsFor(version: OpenApiVersion): Map<String, RuleConfig> =
    versionedConfig(
        version = version,
        oas2 = oas2Preprocessors,
        oas30 = oas3_0Preprocessors,
        oas31 = oas3_1Preprocessors,
        oas32 = oas3_2Preprocessors,
    )

fun ApiAliasConfig.versionDecoratorsFor(version: OpenApiVersion): Map<String, RuleConfig> =
    versionedConfig(
        version = version,
        oas2 = oas2Decorators,
        oas30 = oas3_0Decorators,
        oas31 = oas3_1Decorators,
        oas32 = oas3_2Decorators,
    )

/**
 * The when has no else branch, so it must name every OpenApiVersion. A new version fails to
 * compile until a branch is added here.
 */
private fun versionedConfig(
    version: OpenApiVersion,
    oas2: Map<String, RuleConfig>,
    oas30: Map<String, RuleConfig>,
    oas31: Map<String, RuleConfig>,
    oas32: Map<String, RuleConfig>,
): Map<String, RuleConfig> =
    when (version) {
        OpenApiVersion.OAS2 -> oas2
        OpenApiVersion.OAS3_0 -> oas30
        OpenApiVersion.OAS3_1 -> oas31
        OpenApiVersion.OAS3_2 -> oas32
    }
