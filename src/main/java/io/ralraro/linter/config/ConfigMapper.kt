/*
 * Turns a loosely typed nested map into a LintConfig by reading each known top-level key, and the
 * same keys inside every entry of apis. Missing or wrongly typed sections become empty lists or
 * maps instead of errors. Each rule entry is normalised by toRuleConfig into either a
 * severity-only or a detailed RuleConfig, and parseSeverity translates text into a LintSeverity.
 */
package io.ralraro.linter.config

import io.ralraro.linter.model.ApiAliasConfig
import io.ralraro.linter.model.LintConfig
import io.ralraro.linter.model.LintSeverity
import io.ralraro.linter.model.RuleConfig

internal object ConfigMapper {
    fun toLintConfig(raw: Map<String, Any?>): LintConfig {
        return LintConfig(
            extends = raw.readStringList("extends"),
            plugins = raw.readStringList("plugins"),
            rules = raw.readRuleConfigs("rules"),
            preprocessors = raw.readRuleConfigs("preprocessors"),
            decorators = raw.readRuleConfigs("decorators"),
            oas2Rules = raw.readRuleConfigs("oas2Rules"),
            oas3_0Rules = raw.readRuleConfigs("oas3_0Rules"),
            oas3_1Rules = raw.readRuleConfigs("oas3_1Rules"),
            oas3_2Rules = raw.readRuleConfigs("oas3_2Rules"),
            oas2Preprocessors = raw.readRuleConfigs("oas2Preprocessors"),
            oas3_0Preprocessors = raw.readRuleConfigs("oas3_0Preprocessors"),
            oas3_1Preprocessors = raw.readRuleConfigs("oas3_1Preprocessors"),
            oas3_2Preprocessors = raw.readRuleConfigs("oas3_2Preprocessors"),
            oas2Decorators = raw.readRuleConfigs("oas2Decorators"),
            oas3_0Decorators = raw.readRuleConfigs("oas3_0Decorators"),
            oas3_1Decorators = raw.readRuleConfigs("oas3_1Decorators"),
            oas3_2Decorators = raw.readRuleConfigs("oas3_2Decorators"),
            apis = raw.readApiAliasConfigs("apis")
        )
    }

    /**
     * A missing or non-list value yields an empty list. Null elements are dropped and other
     * elements are converted with toString, so ["a", null, 3] becomes ["a", "3"].
     */
    private fun Map<*, *>.readStringList(key: String): List<String> {
        return (this[key] as? List<*>)
            ?.mapNotNull { it?.toString() }
            .orEmpty()
    }

    @Suppress("UNCHECKED_CAST")
    private fun Map<*, *>.readRuleConfigs(key: String): Map<String, RuleConfig> {
        // The cast is unchecked, so keys are not verified to be strings, and a missing or non-map
        // section returns an empty map.
        val rules = this[key] as? Map<String, Any?> ?: return emptyMap()
        return rules.mapValues { (_, ruleConfig) -> ruleConfig.toRuleConfig() }
    }

    @Suppress("UNCHECKED_CAST")
    private fun Map<*, *>.readApiAliasConfigs(key: String): Map<String, ApiAliasConfig> {
        val aliases = this[key] as? Map<String, Any?> ?: return emptyMap()
        return aliases.mapValues { (_, aliasConfig) ->
            val config = aliasConfig as? Map<*, *> ?: emptyMap<Any?, Any?>()
            ApiAliasConfig(
                root = config["root"]?.toString(),
                output = config["output"]?.toString(),
                extends = config.readStringList("extends"),
                rules = config.readRuleConfigs("rules"),
                preprocessors = config.readRuleConfigs("preprocessors"),
                decorators = config.readRuleConfigs("decorators"),
                oas2Rules = config.readRuleConfigs("oas2Rules"),
                oas3_0Rules = config.readRuleConfigs("oas3_0Rules"),
                oas3_1Rules = config.readRuleConfigs("oas3_1Rules"),
                oas3_2Rules = config.readRuleConfigs("oas3_2Rules"),
                oas2Preprocessors = config.readRuleConfigs("oas2Preprocessors"),
                oas3_0Preprocessors = config.readRuleConfigs("oas3_0Preprocessors"),
                oas3_1Preprocessors = config.readRuleConfigs("oas3_1Preprocessors"),
                oas3_2Preprocessors = config.readRuleConfigs("oas3_2Preprocessors"),
                oas2Decorators = config.readRuleConfigs("oas2Decorators"),
                oas3_0Decorators = config.readRuleConfigs("oas3_0Decorators"),
                oas3_1Decorators = config.readRuleConfigs("oas3_1Decorators"),
                oas3_2Decorators = config.readRuleConfigs("oas3_2Decorators")
            )
        }
    }

    /**
     * A string goes through parseSeverity, true means error and false means off. Anything else
     * that is not a map, including null or a number, switches the rule off.
     */
    @Suppress("UNCHECKED_CAST")
    private fun Any?.toRuleConfig(): RuleConfig = when (this) {
        is String -> RuleConfig.SeverityOnly(severity = parseSeverity(this))
        is Boolean -> RuleConfig.SeverityOnly(severity = if (this) LintSeverity.error else LintSeverity.off)
        is Map<*, *> -> {
            // A map without a severity key defaults to error.
            val severity = (this["severity"]?.toString()?.let(::parseSeverity) ?: LintSeverity.error)
            val message = this["message"]?.toString()
            // Every key other than severity and message is kept as rule details, e.g. {severity:
            // warning, message: m, max: 3} becomes Detailed(warn, m, {max: 3}).
            val details = (this as Map<String, Any>).filterKeys { key -> key != "severity" && key != "message" }
            RuleConfig.Detailed(
                severity = severity,
                message = message,
                options = details
            )
        }
        else -> RuleConfig.SeverityOnly(severity = LintSeverity.off)
    }

    private fun parseSeverity(value: String): LintSeverity {
        // Only these aliases are matched case-insensitively, so WARNING maps to warn. Any other
        // text is looked up by exact constant name, such as warn or error, and valueOf throws
        // IllegalArgumentException when none matches.
        return when (value.lowercase()) {
            "on" -> LintSeverity.error
            "off" -> LintSeverity.off
            "true" -> LintSeverity.error
            "false" -> LintSeverity.off
            "warning" -> LintSeverity.warn
            else -> LintSeverity.valueOf(value)
        }
    }
}
