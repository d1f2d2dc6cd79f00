/*
 * Jackson model for a plugin metadata list that ignores unknown fields, with a shared empty
 * instance.
 */
package io.ralraro.linter.plugin

import com.fasterxml.jackson.annotation.JsonIgnoreProperties

@JsonIgnoreProperties(ignoreUnknown = true)
internal data class PluginMetadataResponse(
    val plugins: List<PluginMetadata>
) {
    companion object {
        val empty: PluginMetadataResponse = PluginMetadataResponse(emptyList())
    }
}
