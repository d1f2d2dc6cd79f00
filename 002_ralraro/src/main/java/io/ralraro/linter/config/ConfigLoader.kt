/*
 * Merges two lint configurations, and the argument of deepMerge wins over the receiver wherever
 * both set a value. The extends list takes the overriding value only when it is non-empty. Rule,
 * preprocessor and decorator maps are combined key by key, and an overriding entry replaces the
 * whole base entry. API aliases present on both sides are combined field by field through
 * mergeAliasConfig.
 */
package io.ralraro.linter.config

import io.ralraro.linter.model.ApiAliasConfig
import io.ralraro.linter.model.LintConfig

/**
 * Example: receiver rules {a: error, b: warn} merged with other rules {b: off} gives {a: error, b:
 * off}, so the two RuleConfig values for b are never combined.
 */
fun LintConfig.deepMerge(other: LintConfig): LintConfig {
    fun <T> mergeMaps(base: Map<String, T>, overriding: Map<String, T>): Map<String, T> {
        return base.toMutableMap().apply {
            putAll(overriding)
        }
    }

    // Plain concatenation keeps duplicates, and the caller applies distinct, so plugins [x, y] and
    // [y, z] become [x, y, z] in first-seen order.
    fun mergeLists(base: List<String>, overriding: List<String>): List<String> {
        return base + overriding
    }

    fun mergeAliases(
        base: Map<String, ApiAliasConfig>,
        overriding: Map<String, ApiAliasConfig>
    ): Map<String, ApiAliasConfig> {
        val aliases = linkedMapOf<String, ApiAliasConfig>()
        // The key-set union lists base aliases first, then aliases only the overriding side has,
        // and the linked map keeps that order. Each key exists on at least one side, so the
        // non-null assertion below only runs for keys that came from overriding.
        for (alias in base.keys + overriding.keys) {
            val baseAlias = base[alias]
            val overridingAlias = overriding[alias]
            val mergedAlias = when {
                baseAlias == null -> overridingAlias!!
                overridingAlias == null -> baseAlias
                else -> baseAlias.mergeAliasConfig(overridingAlias)
            }
            aliases[alias] = mergedAlias
        }
        return aliases
    }

    return LintConfig(
        extends = other.extends.ifEmpty { extends },
        plugins = mergeLists(plugins, other.plugins).distinct(),
        rules = mergeMaps(rules, other.rules),
        preprocessors = mergeMaps(preprocessors, other.preprocessors),
        decorators = mergeMaps(decorators, other.decorators),
        oas2Rules = mergeMaps(oas2Rules, other.oas2Rules),
        oas3_0Rules = mergeMaps(oas3_0Rules, other.oas3_0Rules),
        oas3_1Rules = mergeMaps(oas3_1Rules, other.oas3_1Rules),
        oas3_2Rules = mergeMaps(oas3_2Rules, other.oas3_2Rules),
        oas2Preprocessors = mergeMaps(oas2Preprocessors, other.oas2Preprocessors),
        oas3_0Preprocessors = mergeMaps(oas3_0Preprocessors, other.oas3_0Preprocessors),
        oas3_1Preprocessors = mergeMaps(oas3_1Preprocessors, other.oas3_1Preprocessors),
        oas3_2Preprocessors = mergeMaps(oas3_2Preprocessors, other.oas3_2Preprocessors),
        oas2Decorators = mergeMaps(oas2Decorators, other.oas2Decorators),
        oas3_0Decorators = mergeMaps(oas3_0Decorators, other.oas3_0Decorators),
        oas3_1Decorators = mergeMaps(oas3_1Decorators, other.oas3_1Decorators),
        oas3_2Decorators = mergeMaps(oas3_2Decorators, other.oas3_2Decorators),
        apis = mergeAliases(apis, other.apis)
    )
}

/**
 * Root and output fall back to the receiver when the other side's value is null, and extends falls
 * back when the other side's list is empty. Every rule map uses map plus, where the other side's
 * entry wins on a shared key.
 */
private fun ApiAliasConfig.mergeAliasConfig(other: ApiAliasConfig): ApiAliasConfig {
    return copy(
        root = other.root ?: root,
        output = other.output ?: output,
        extends = other.extends.ifEmpty { extends },
        rules = rules + other.rules,
        preprocessors = preprocessors + other.preprocessors,
        decorators = decorators + other.decorators,
        oas2Rules = oas2Rules + other.oas2Rules,
        oas3_0Rules = oas3_0Rules + other.oas3_0Rules,
        oas3_1Rules = oas3_1Rules + other.oas3_1Rules,
        oas3_2Rules = oas3_2Rules + other.oas3_2Rules,
        oas2Preprocessors = oas2Preprocessors + other.oas2Preprocessors,
        oas3_0Preprocessors = oas3_0Preprocessors + other.oas3_0Preprocessors,
        oas3_1Preprocessors = oas3_1Preprocessors + other.oas3_1Preprocessors,
        oas3_2Preprocessors = oas3_2Preprocessors + other.oas3_2Preprocessors,
        oas2Decorators = oas2Decorators + other.oas2Decorators,
        oas3_0Decorators = oas3_0Decorators + other.oas3_0Decorators,
        oas3_1Decorators = oas3_1Decorators + other.oas3_1Decorators,
        oas3_2Decorators = oas3_2Decorators + other.oas3_2Decorators
    )
}
