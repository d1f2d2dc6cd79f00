/*
 * Jackson-bound problem reported by a plugin, carrying rule id, message, source and optional
 * pointer, suggestions and reference; severity stays a raw string until severityOr maps it onto
 * LintSeverity.
 */
package io.ralraro.linter.internal.plugin

import com.fasterxml.jackson.annotation.JsonIgnoreProperties
import com.fasterxml.jackson.annotation.JsonProperty
import io.ralraro.linter.internal.model.LintSeverity

@JsonIgnoreProperties(ignoreUnknown = true)
internal data class OpenApiPluginProblem(
    @JsonProperty("ruleId") val ruleId: String,
    @JsonProperty("message") val message: String,
    @JsonProperty("severity") val severity: String? = null,
    @JsonProperty("source") val source: String,
    @JsonProperty("pointer") val pointer: String? = null,
    @JsonProperty("suggest") val suggest: List<String> = emptyList(),
    @JsonProperty("reference") val reference: String? = null,
) {
    // A missing or unrecognised severity name falls back to the given default.
    fun severityOr(defaultSeverity: LintSeverity): LintSeverity {
        // valueOf needs the exact constant name, so a name differing only in case also throws, and
        // runCatching turns that into the default.
        return severity?.let { runCatching { LintSeverity.valueOf(it) }.getOrDefault(defaultSeverity) } ?: defaultSeverity
    }
}
