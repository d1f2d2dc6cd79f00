/*
 * Jackson-bound result of a plugin lint run: an optional OpenAPI tree plus its reported problems,
 * with unknown JSON fields ignored.
 */
package io.ralraro.linter.plugin

import com.fasterxml.jackson.annotation.JsonIgnoreProperties
import com.fasterxml.jackson.annotation.JsonProperty

@JsonIgnoreProperties(ignoreUnknown = true)
internal data class OpenApiPluginLintResponse(
    @JsonProperty("openApi") val openApi: Map<String, Any?>? = null,
    @JsonProperty("problems") val problems: List<OpenApiPluginProblem> = emptyList(),
) {
    companion object {
        /**
         * Shared instance with a null tree and an empty problem list.
         */
        val empty = OpenApiPluginLintResponse()
    }
}
