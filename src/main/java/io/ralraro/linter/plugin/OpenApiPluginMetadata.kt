/*
 * Jackson-bound description of what a plugin offers, namely the identifiers of its rules,
 * preprocessors and decorators, each defaulting to an empty list when absent from the JSON.
 */
package io.ralraro.linter.plugin

import com.fasterxml.jackson.annotation.JsonIgnoreProperties
import com.fasterxml.jackson.annotation.JsonProperty

@JsonIgnoreProperties(ignoreUnknown = true)
internal data class OpenApiPluginMetadata(
    @JsonProperty("ruleIds") val ruleIds: List<String> = emptyList(),
    @JsonProperty("preprocessorIds") val preprocessorIds: List<String> = emptyList(),
    @JsonProperty("decoratorIds") val decoratorIds: List<String> = emptyList(),
)
