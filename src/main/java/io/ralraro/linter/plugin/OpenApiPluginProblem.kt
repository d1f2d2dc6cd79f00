/*
 * Holds one problem reported by a plugin rule, readable from JSON with unknown fields ignored.
 */
package io.ralraro.linter.plugin

import com.fasterxml.jackson.annotation.JsonIgnoreProperties
import io.ralraro.linter.model.LintSeverity

@JsonIgnoreProperties(ignoreUnknown = true)
data class OpenApiPluginProblem(
    val ruleId: String,
    val message: String,
    val severity: String? = null,
    val source: String,
    val pointer: String? = null,
    val suggest: List<String> = emptyList(),
    val reference: String? = null
) {
    /**
     * `valueOf` matches constant names exactly, case included; a missing severity, or a name it
     * rejects, yields `defaultSeverity`.
     */
    fun severityOr(defaultSeverity: LintSeverity): LintSeverity =
        severity?.let { name -> runCatching { LintSeverity.valueOf(name) }.getOrDefault(defaultSeverity) } ?: defaultSeverity
}
