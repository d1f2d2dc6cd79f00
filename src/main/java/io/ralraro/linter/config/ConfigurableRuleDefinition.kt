/*
 * Pairs a rule id with its detailed configuration, as produced by ConfigurableRuleClassifier.
 */
package io.ralraro.linter.config

import io.ralraro.linter.model.RuleConfig

internal data class ConfigurableRuleDefinition(
    val ruleId: String,
    val ruleConfig: RuleConfig.Detailed
)
