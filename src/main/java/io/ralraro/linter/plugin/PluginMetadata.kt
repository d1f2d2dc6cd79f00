/*
 * Holds the metadata for one plugin as read from JSON: its id, raw and absolute paths, named
 * presets, assertion names, and a separate metadata block for each OpenAPI version key.
 */
package io.ralraro.linter.plugin

import com.fasterxml.jackson.annotation.JsonIgnoreProperties
import com.fasterxml.jackson.annotation.JsonProperty

/**
 * Unknown JSON keys are skipped instead of failing the parse, and fields left out of the input
 * take the declared empty defaults.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
internal data class PluginMetadata(
    @param:JsonProperty("id") val id: String,
    @param:JsonProperty("rawPath") val rawPath: String,
    @param:JsonProperty("absolutePath") val absolutePath: String,
    @param:JsonProperty("presets") val presets: Map<String, Map<String, Any?>> = emptyMap(),
    @param:JsonProperty("assertionNames") val assertionNames: List<String> = emptyList(),
    @param:JsonProperty("oas2") val oas2: OpenApiPluginMetadata = OpenApiPluginMetadata(),
    @param:JsonProperty("oas3_0") val oas3_0: OpenApiPluginMetadata = OpenApiPluginMetadata(),
    @param:JsonProperty("oas3_1") val oas3_1: OpenApiPluginMetadata = OpenApiPluginMetadata(),
    @param:JsonProperty("oas3_2") val oas3_2: OpenApiPluginMetadata = OpenApiPluginMetadata(),
)
