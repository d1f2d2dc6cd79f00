/*
 * Carries one configured rule as a JSON record under fixed property names: id, severity, optional
 * message, options, declaration position and the size of its "where" list.
 */
package io.ralraro.linter.plugin

import com.fasterxml.jackson.annotation.JsonProperty

data class BridgeConfigurableRule(
    @JsonProperty("ruleId") val ruleId: String,
    @JsonProperty("severity") val severity: String,
    @JsonProperty("message") val message: String?,
    @JsonProperty("options") val options: Map<String, Any?>,
    @JsonProperty("declarationOrder") val declarationOrder: Int = 0,
    @JsonProperty("whenDepth") val whenDepth: Int = 0,
)
