/*
 * Pairs a source string with a document map, serialized under the JSON names source and document.
 */
package io.ralraro.linter.plugin

import com.fasterxml.jackson.annotation.JsonProperty

data class BridgeExternalDocument(
    @JsonProperty("source") val source: String,
    @JsonProperty("document") val document: Map<String, Any?>,
)
