/*
 * Gathers what the loaded plugins contribute (presets, assertion names, and rule, preprocessor and
 * decorator ids for each OpenAPI version) by merging those values across all plugins in list
 * order.
 */
package io.ralraro.linter.plugin

import io.ralraro.linter.config.OpenApiVersion
import io.ralraro.linter.model.LintConfig

data class PluginContribution(
    val plugins: List<LoadedPlugin> = emptyList(),
) {
    fun isEmpty(): Boolean = plugins.isEmpty()

    /**
     * Each preset gets a key made of the plugin id and the preset name, so preset `strict` of
     * plugin `p1` becomes `p1/strict`. If two entries produce the same key, toMap keeps the later
     * one.
     */
    fun presetConfigs(): Map<String, LintConfig> {
        return plugins.flatMap { plugin ->
            plugin.presets.map { (name, config) -> "${plugin.id}/$name" to config }
        }.toMap()
    }

    fun assertionIds(): Set<String> {
        return plugins.flatMapTo(linkedSetOf()) { it.assertionNames }
    }

    fun openApiRuleIds(version: OpenApiVersion): Set<String> {
        return collectIds(version, OpenApiPluginIds::rules)
    }

    fun openApiPreprocessorIds(version: OpenApiVersion): Set<String> {
        return collectIds(version, OpenApiPluginIds::preprocessors)
    }

    fun openApiDecoratorIds(version: OpenApiVersion): Set<String> {
        return collectIds(version, OpenApiPluginIds::decorators)
    }

    private fun collectIds(
        version: OpenApiVersion,
        selector: (OpenApiPluginIds) -> Set<String>,
    ): Set<String> {
        // A plugin with no entry for the requested version adds nothing. The linked set drops
        // duplicate ids and keeps them in first-seen order.
        return plugins.flatMapTo(linkedSetOf()) { plugin ->
            plugin.openApiIdsByVersion[version]?.let(selector).orEmpty()
        }
    }

    companion object {
        val empty = PluginContribution()
    }
}
