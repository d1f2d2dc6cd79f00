/*
 * Holds a rule's severity and optional message, with severity defaulting to error.
 */
package io.ralraro.linter.model

data class RuleSettings(
    val severity: LintSeverity = LintSeverity.error,
    val message: String? = null,
)
