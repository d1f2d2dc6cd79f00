/*
 * Rule configuration comes in two shapes, a bare severity or a severity with an optional message,
 * and both carry free-form options.
 */
package io.ralraro.linter.model

sealed interface RuleConfig {
    val options: Map<String, Any?>

    data class SeverityOnly(
        val severity: LintSeverity,
        override val options: Map<String, Any?> = emptyMap(),
    ) : RuleConfig

    data class Detailed(
        val severity: LintSeverity = LintSeverity.error,
        val message: String? = null,
        override val options: Map<String, Any?> = emptyMap(),
    ) : RuleConfig
}
