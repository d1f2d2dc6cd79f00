/*
 * Wraps the loaded plugins and answers queries over them: preset configs keyed by plugin and
 * preset name, and per-target sets of rule, preprocessor and decorator ids merged across plugins.
 */
package io.ralraro.linter.internal.plugin

import io.ralraro.linter.internal.core.LintTarget
import io.ralraro.linter.internal.model.LintConfig

data class PluginContribution(
    val plugins: List<LoadedPlugin> = emptyList(),
) {
    companion object {
        val empty: PluginContribution = PluginContribution()
    }

    fun isEmpty(): Boolean = plugins.isEmpty()

    /**
     * Keys take the form pluginId/presetName, so plugin p1 with preset strict gives p1/strict; if
     * the same key appears twice, toMap keeps the later plugin's config.
     */
    fun presetConfigs(): Map<String, LintConfig> {
        return plugins.flatMap { plugin ->
            plugin.presets.map { (name, config) -> "${plugin.id}/$name" to config }
        }.toMap()
    }

    fun openApiRuleIds(version: LintTarget): Set<String> {
        return idsFor(version) { selectedPluginIds -> selectedPluginIds.rules }
    }

    fun openApiPreprocessorIds(version: LintTarget): Set<String> {
        return idsFor(version) { selectedPluginIds -> selectedPluginIds.preprocessors }
    }

    fun openApiDecoratorIds(version: LintTarget): Set<String> {
        return idsFor(version) { selectedPluginIds -> selectedPluginIds.decorators }
    }

    /**
     * A linked set keeps ids in first-seen order and collapses duplicates across plugins; plugins
     * with no entry for the target add nothing.
     */
    private fun idsFor(version: LintTarget, select: (OpenApiPluginIds) -> Set<String>): Set<String> {
        return linkedSetOf<String>().apply {
            plugins.forEach { plugin ->
                plugin.openApiIdsByVersion[version]?.let { openApiIds -> addAll(select(openApiIds)) }
            }
        }
    }
}
