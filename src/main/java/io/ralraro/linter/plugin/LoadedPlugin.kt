/*
 * Holds one loaded plugin's identity and paths plus its presets, assertion names and OpenAPI ids
 * keyed by version.
 */
package io.ralraro.linter.plugin

import io.ralraro.linter.config.OpenApiVersion
import io.ralraro.linter.model.LintConfig

data class LoadedPlugin(
    val id: String,
    val rawPath: String,
    val absolutePath: String,
    val presets: Map<String, LintConfig> = emptyMap(),
    val assertionNames: Set<String> = emptySet(),
    val openApiIdsByVersion: Map<OpenApiVersion, OpenApiPluginIds> = emptyMap(),
)
