/*
 * Turns plugin references into a PluginContribution: each reference is passed with the config
 * directory to PluginResolver.resolve, all results go to JavaScriptPluginBridge.loadPlugins in one
 * call, and each returned plugin becomes a LoadedPlugin with mapped preset configs and id sets for
 * every OpenAPI target.
 */
package io.ralraro.linter.plugin

import io.ralraro.linter.config.ConfigMapper
import io.ralraro.linter.config.OpenApiVersion
import java.nio.file.Path

object PluginManager {
    fun load(pluginReferences: List<String>, configDirectory: Path): PluginContribution {
        // An empty reference list returns the shared empty contribution without calling the
        // resolver or the bridge.
        if (pluginReferences.isEmpty()) return PluginContribution.empty

        val resolved = pluginReferences.map { reference -> PluginResolver.resolve(reference, configDirectory) }
        val response = JavaScriptPluginBridge.loadPlugins(resolved, configDirectory)
        val loadedIds = linkedSetOf<String>()
        val plugins = response.plugins.map { plugin ->
            require(loadedIds.add(plugin.id)) {
                "Plugin id '${plugin.id}' is defined more than once."
            }
            LoadedPlugin(
                id = plugin.id,
                rawPath = plugin.rawPath,
                absolutePath = plugin.absolutePath,
                presets = plugin.presets.mapValues { ConfigMapper.toLintConfig(it.value) },
                assertionNames = plugin.assertionNames.toSet(),
                openApiIdsByVersion = mapOf(
                    OpenApiVersion.OAS2 to plugin.oas2.toIds(),
                    OpenApiVersion.OAS3_0 to plugin.oas3_0.toIds(),
                    OpenApiVersion.OAS3_1 to plugin.oas3_1.toIds(),
                    OpenApiVersion.OAS3_2 to plugin.oas3_2.toIds(),
                ),
            )
        }

        return PluginContribution(plugins = plugins)
    }

    private fun OpenApiPluginMetadata.toIds(): OpenApiPluginIds {
        return OpenApiPluginIds(
            rules = ruleIds.toSet(),
            preprocessors = preprocessorIds.toSet(),
            decorators = decoratorIds.toSet(),
        )
    }
}
