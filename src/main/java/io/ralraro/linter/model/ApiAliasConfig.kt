package io.ralraro.linter.model

/**
 * API alias configuration with general and per-OpenAPI-version rules, preprocessors and decorators.
 */
data class ApiAliasConfig(
    val root: String? = null,
    val output: String? = null,
    val extends: List<String> = emptyList(),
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
)
