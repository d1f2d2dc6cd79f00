/*
 * Holds a nullable value, an options map, a source and a pointer, each bound to a fixed JSON key
 * through Jackson.
 */
package io.ralraro.linter.plugin

import com.fasterxml.jackson.annotation.JsonProperty

data class PluginAssertionRequest(
    @JsonProperty("value") val value: String?,
    @JsonProperty("options") val options: Map<String, Any?>,
    @JsonProperty("source") val source: String,
    @JsonProperty("pointer") val pointer: String,
)
