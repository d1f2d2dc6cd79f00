/*
 * Picks the rule, preprocessor and decorator maps that apply to one OpenAPI version, all through
 * one shared switch over the per-version maps a LintConfig holds.
 */
package io.ralraro.linter.internal.model

import io.ralraro.linter.internal.config.OpenApiVersion

/**
 * On a duplicate rule id the version-specific entry wins, since Map plus keeps the right-hand
 * value; if both maps hold id x, OAS3_1 gets the 3.1 map's RuleConfig for x.
 */
fun LintConfig.rulesFor(version: OpenApiVersion): Map<String, RuleConfig> = rules + versionRulesFor(version)

fun LintConfig.versionRulesFor(version: OpenApiVersion): Map<String, RuleConfig> =
    versionedConfig(version, oas2Rules, oas3_0Rules, oas3_1Rules, oas3_2Rules)

fun LintConfig.versionPreprocessorsFor(version: OpenApiVersion): Map<String, RuleConfig> =
    versionedConfig(version, oas2Preprocessors, oas3_0Preprocessors, oas3_1Preprocessors, oas3_2Preprocessors)

fun LintConfig.versionDecoratorsFor(version: OpenApiVersion): Map<String, RuleConfig> =
    versionedConfig(version, oas2Decorators, oas3_0Decorators, oas3_1Decorators, oas3_2Decorators)

/**
 * The when has no else branch, so a new OpenApiVersion value fails compilation until it is mapped
 * here.
 */
private fun versionedConfig(
    version: OpenApiVersion,
    oas2: Map<String, RuleConfig>,
    oas3_0: Map<String, RuleConfig>,
    oas3_1: Map<String, RuleConfig>,
    oas3_2: Map<String, RuleConfig>,
): Map<String, RuleConfig> = when (version) {
    OpenApiVersion.OAS2 -> oas2
    OpenApiVersion.OAS3_0 -> oas3_0
    OpenApiVersion.OAS3_1 -> oas3_1
    OpenApiVersion.OAS3_2 -> oas3_2
}
