/*
 * Maps a JSON reply to a list of failures; unknown JSON keys are ignored, so extra fields in a
 * reply do not break parsing.
 */
package io.ralraro.linter.plugin

import com.fasterxml.jackson.annotation.JsonIgnoreProperties
import com.fasterxml.jackson.annotation.JsonProperty

@JsonIgnoreProperties(ignoreUnknown = true)
internal data class PluginAssertionResponse(
    @JsonProperty("failures") val failures: List<PluginAssertionFailure> = emptyList(),
) {
    companion object {
        /**
         * One shared instance with no failures.
         */
        val empty: PluginAssertionResponse = PluginAssertionResponse()
    }
}
