/*
 * These extension functions convert a RuleConfig into RuleSettings and layer one config over
 * another, with the override's values taking precedence.
 */
@file:JvmName("RuleConfigKt")

package io.ralraro.linter.model

/**
 * Options are dropped here, so only the severity and, for Detailed, the message carry over.
 */
fun RuleConfig.toRuleSettings(): RuleSettings {
    return when (this) {
        is RuleConfig.Detailed -> RuleSettings(severity = severity, message = message)
        is RuleConfig.SeverityOnly -> RuleSettings(severity = severity)
    }
}

/**
 * The result is Detailed whenever either side is Detailed. Severity always comes from override,
 * and the options maps are added together, so override's keys replace base keys with the same
 * name.
 */
fun RuleConfig.merge(
    override: RuleConfig,
): RuleConfig {
    return when (this) {
        is RuleConfig.Detailed -> when (override) {
            is RuleConfig.Detailed -> copy(
                severity = override.severity,
                message = override.message ?: message,
                options = options + override.options,
            )
            is RuleConfig.SeverityOnly -> copy(
                severity = override.severity,
                options = options + override.options,
            )
        }

        is RuleConfig.SeverityOnly -> when (override) {
            is RuleConfig.Detailed -> RuleConfig.Detailed(
                severity = override.severity,
                message = override.message,
                options = options + override.options,
            )
            is RuleConfig.SeverityOnly -> RuleConfig.SeverityOnly(
                severity = override.severity,
                options = options + override.options,
            )
        }
    }
}
