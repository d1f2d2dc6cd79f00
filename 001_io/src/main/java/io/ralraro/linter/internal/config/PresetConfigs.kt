/*
 * Builds five named lint presets by running one shared builder at a different level for each. The
 * builder takes rule groups from RuleRegistry and files each rule under the top-level map or a
 * per-OpenAPI-version map. Each stored entry is stamped with the rule's maturity and kind. The
 * presets map reads every lazy property while the object initializes, so all five configs are
 * built at that point.
 */
package io.ralraro.linter.internal.config

import io.ralraro.linter.internal.api.LintLevel
import io.ralraro.linter.internal.api.LintRule
import io.ralraro.linter.internal.ast.RuleRegistry
import io.ralraro.linter.internal.model.LintConfig
import io.ralraro.linter.internal.model.RuleConfig

object PresetConfigs {
    val starterConfig: LintConfig by lazy { buildStarter() }
    val lenientConfig: LintConfig by lazy { buildLenient() }
    val recommendedConfig: LintConfig by lazy { buildRecommended() }
    val strictConfig: LintConfig by lazy { buildStrict() }
    val completeConfig: LintConfig by lazy { buildComplete() }

    /**
     * Each value is the same instance held by the matching property above.
     */
    val presets: Map<String, LintConfig> = mapOf(
        "starter" to starterConfig,
        "lenient" to lenientConfig,
        "recommended" to recommendedConfig,
        "strict" to strictConfig,
        "complete" to completeConfig,
    )

    /**
     * The RuleRegistry groups take no level, so every preset holds the same rule ids and differs
     * only in what configFor returns. Base rules go to 3.0, 3.1 and 3.2, strict-only rules to 3.1
     * and 3.2, complete-only rules to 3.2, and recommended-only rules to 3.0 alone.
     */
    private fun buildConfig(level: LintLevel): LintConfig {
        val rules = linkedMapOf<String, RuleConfig>()
        val oas2Rules = linkedMapOf<String, RuleConfig>()
        val oas3_0Rules = linkedMapOf<String, RuleConfig>()
        val oas3_1Rules = linkedMapOf<String, RuleConfig>()
        val oas3_2Rules = linkedMapOf<String, RuleConfig>()

        // Group order matters: when a later group repeats an id, its entry replaces the earlier
        // value, while the linked map keeps the first insertion position.
        RuleRegistry.starterRules().forEach { addRule(level, it, rules) }
        RuleRegistry.lenientRules().forEach { addRule(level, it, oas2Rules) }
        RuleRegistry.baseRules().forEach {
            addRule(level, it, oas3_0Rules)
            addRule(level, it, oas3_1Rules)
            addRule(level, it, oas3_2Rules)
        }
        RuleRegistry.recommendedOnlyRules().forEach { addRule(level, it, oas3_0Rules) }
        RuleRegistry.strictOnlyRules().forEach {
            addRule(level, it, oas3_1Rules)
            addRule(level, it, oas3_2Rules)
        }
        RuleRegistry.completeOnlyRules().forEach { addRule(level, it, oas3_2Rules) }

        return LintConfig(
            rules = rules,
            oas2Rules = oas2Rules,
            oas3_0Rules = oas3_0Rules,
            oas3_1Rules = oas3_1Rules,
            oas3_2Rules = oas3_2Rules,
        )
    }

    private fun addRule(level: LintLevel, rule: LintRule, target: MutableMap<String, RuleConfig>) {
        // Stamp the rule's maturity and kind onto its config for this level
        val entry = rule.configFor(level)
        // The when is used as a value, so it must cover every RuleConfig subtype. Both branches
        // copy the same two fields.
        val enriched = when (entry) {
            is RuleConfig.Detailed -> entry.copy(maturity = rule.maturity, description = rule.kind.toString())
            is RuleConfig.SeverityOnly -> entry.copy(maturity = rule.maturity, description = rule.kind.toString())
        }
        target[rule.id] = enriched
    }

    private fun buildStarter(): LintConfig = buildConfig(LintLevel.STARTER)
    private fun buildLenient(): LintConfig = buildConfig(LintLevel.LENIENT)
    private fun buildRecommended(): LintConfig = buildConfig(LintLevel.RECOMMENDED)
    private fun buildStrict(): LintConfig = buildConfig(LintLevel.STRICT)
    private fun buildComplete(): LintConfig = buildConfig(LintLevel.COMPLETE)
}
