/*
 * Wraps the list of plugin metadata entries from JSON, ignoring unknown keys.
 */
package io.ralraro.linter.internal.plugin

import com.fasterxml.jackson.annotation.JsonIgnoreProperties
import com.fasterxml.jackson.annotation.JsonProperty

@JsonIgnoreProperties(ignoreUnknown = true)
data class PluginMetadataResponse(
    @JsonProperty("plugins") val plugins: List<PluginMetadata>,
) {
    companion object {
        /**
         * A shared response with no plugins.
         */
        val empty = PluginMetadataResponse(plugins = emptyList())
    }
}
