/*
 * Groups a plugin's OpenAPI rule, preprocessor and decorator ids.
 */
package io.ralraro.linter.plugin

data class OpenApiPluginIds(
    val rules: Set<String> = emptySet(),
    val preprocessors: Set<String> = emptySet(),
    val decorators: Set<String> = emptySet(),
)
