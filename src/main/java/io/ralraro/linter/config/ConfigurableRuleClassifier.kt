/*
 * Picks out rules that carry extra settings. An entry qualifies only when its id starts with rule/
 * and its config is the detailed form, and every other entry is dropped.
 */
package io.ralraro.linter.config

import io.ralraro.linter.model.RuleConfig

internal object ConfigurableRuleClassifier {
    fun configurableRules(ruleConfigs: Map<String, RuleConfig>): List<ConfigurableRuleDefinition> {
        return ruleConfigs.mapNotNull { (ruleId, ruleConfig) -> toRuleDefinition(ruleId, ruleConfig) }
    }

    private fun toRuleDefinition(ruleId: String, ruleConfig: RuleConfig): ConfigurableRuleDefinition? {
        if (!ruleId.startsWith("rule/"))
            return null

        if (ruleConfig !is RuleConfig.Detailed)
            return null

        return ConfigurableRuleDefinition(ruleId = ruleId, ruleConfig = ruleConfig)
    }
}
