/*
 * Models a rule's configuration in two shapes that share maturity, type and options.
 */
package io.ralraro.linter.internal.model

sealed interface RuleConfig {
    val maturity: RuleMaturityLevel?
    val type: String?
    val options: Map<String, Any?>

    /**
     * Carries only a severity, which must be given.
     */
    data class SeverityOnly(
        val severity: LintSeverity,
        override val maturity: RuleMaturityLevel? = null,
        override val type: String? = null,
        override val options: Map<String, Any?> = emptyMap()
    ) : RuleConfig

    /**
     * Adds an optional message; severity defaults to error when omitted.
     */
    data class Detailed(
        val severity: LintSeverity = LintSeverity.error,
        val message: String? = null,
        override val maturity: RuleMaturityLevel? = null,
        override val type: String? = null,
        override val options: Map<String, Any?> = emptyMap()
    ) : RuleConfig
}
