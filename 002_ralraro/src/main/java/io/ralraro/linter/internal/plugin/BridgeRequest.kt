/*
 * Describes one message to the bridge script, serialized as JSON under the given property names;
 * only action, configDirectory and pluginReferences must be given, while the document, source,
 * version, enabled id lists and assertion fields default to null or empty.
 */
package io.ralraro.linter.internal.plugin

import com.fasterxml.jackson.annotation.JsonProperty

/**
 * The bridge exchanges one line per message, so the JSON text of this request must be written
 * without line breaks.
 */
internal data class BridgeRequest(
    @JsonProperty("action") val action: String,
    @JsonProperty("configDirectory") val configDirectory: String,
    @JsonProperty("pluginReferences") val pluginReferences: List<String>,
    @JsonProperty("openApi") val openApi: Map<String, Any?>? = null,
    @JsonProperty("externalDocuments") val externalDocuments: List<BridgeExternalDocument> = emptyList(),
    @JsonProperty("source") val source: String? = null,
    @JsonProperty("version") val version: String? = null,
    @JsonProperty("enabledRuleIds") val enabledRuleIds: List<String> = emptyList(),
    @JsonProperty("enabledPreprocessorIds") val enabledPreprocessorIds: List<String> = emptyList(),
    @JsonProperty("enabledDecoratorIds") val enabledDecoratorIds: List<String> = emptyList(),
    @JsonProperty("assertionName") val assertionName: String? = null,
    @JsonProperty("assertionRequests") val assertionRequests: List<PluginAssertionRequest> = emptyList(),
)
