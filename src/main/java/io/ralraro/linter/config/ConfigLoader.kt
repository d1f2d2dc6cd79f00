/*
 * Merges two lint configurations, and the argument of deepMerge wins over the receiver wherever
 * both set a value. The extends list takes the overriding value only when it is non-empty. Rule,
 * preprocessor and decorator maps are combined key by key, and an overriding entry replaces the
 * whole base entry. API aliases present on both sides are combined field by field through
 * mergeAliasConfig.
 */
package io.ralraro.linter.config

import com.fasterxml.jackson.core.type.TypeReference
import com.fasterxml.jackson.databind.DeserializationFeature
import com.fasterxml.jackson.databind.ObjectMapper
import com.fasterxml.jackson.dataformat.yaml.YAMLFactory
import com.fasterxml.jackson.module.kotlin.KotlinModule
import io.ralraro.linter.model.ApiAliasConfig
import io.ralraro.linter.model.ConfigLintResult
import io.ralraro.linter.model.LintConfig
import io.ralraro.linter.plugin.PluginManager
import java.nio.file.Path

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

/**
 * Loads the linter's YAML configuration, resolves its extends chain of built-in presets and other
 * config files through deepMerge, and reads the ignore file beside it. The file is read as a
 * generic map, which ConfigMapper turns into a LintConfig.
 */
object ConfigLoader {
    /**
     * This YAML mapper has the Kotlin module registered and ignores unknown properties, so
     * unexpected keys in the config are skipped instead of failing.
     */
    val mapper: ObjectMapper =
        ObjectMapper(YAMLFactory())
            .registerModule(KotlinModule.Builder().build())
            .configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false)

    fun load(
        configPath: Path?,
        customExtends: List<String>?,
        workingDirectory: Path,
    ): ResolvedLintConfig {
        // An explicit path takes priority; otherwise the config is searched in the working
        // directory, and with none found the recommended preset applies.
        val resolvedConfigPath = configPath ?: ConfigDiscovery.findConfig(workingDirectory)
        val fileConfig = resolvedConfigPath?.let { parseConfigFile(it) } ?: LintConfig(extends = listOf("recommended"))
        // Custom extends given by the caller replace the config's own extends list.
        val config = customExtends?.let { fileConfig.copy(extends = it) } ?: fileConfig
        val result = lintConfig(config)
        require(result.problems.isEmpty()) { result.problems.joinToString("\n") }
        val baseDirectory = resolvedConfigPath?.toAbsolutePath()?.parent ?: workingDirectory
        // Plugins load first, so their presets ("pluginId/preset") can be extended.
        val plugins = PluginManager.load(config.plugins, baseDirectory)
        val resolved = resolveExtends(config, baseDirectory, emptyList(), plugins.presetConfigs())
        val ignorePath = ConfigDiscovery.ignoreFileFor(resolvedConfigPath, workingDirectory)
        return ResolvedLintConfig(
            lintConfig = resolved,
            configPath = resolvedConfigPath,
            ignorePath = ignorePath,
            ignore = ignorePath?.let { readIgnoreFile(it) }.orEmpty(),
            workingDirectory = workingDirectory,
            plugins = plugins,
        )
    }

    /**
     * Checks are cumulative rather than fail-fast, and the final distinct() drops repeated
     * messages.
     */
    fun lintConfig(config: LintConfig): ConfigLintResult {
        val problems = mutableListOf<String>()
        (config.extends + config.apis.values.flatMap { it.extends }).forEach { extended ->
            if (extended !in BuiltInConfigs.byName && '/' !in extended && !extended.endsWith(".yaml") && !extended.endsWith(".yml")) {
                problems += "Unknown config '$extended' referenced from extends."
            }
        }
        val ruleIds = config.rules.keys + config.oas2Rules.keys + config.oas3_0Rules.keys + config.oas3_1Rules.keys + config.oas3_2Rules.keys
        problems += findInvalidRuleIds(ruleIds)
        config.apis.forEach { (alias, api) ->
            if (api.root == null) {
                problems += "API '$alias' must define a root."
            }
        }
        return ConfigLintResult(problems.distinct())
    }

    /**
     * Unlike load, this never throws on bad input. Read, YAML or mapping failures become a
     * single-problem result, and only a file that parses successfully gets full validation.
     */
    fun lintConfig(path: String): ConfigLintResult {
        val configPath = Path.of(path)
        return runCatching { parseConfigFile(configPath) }.fold(
            onSuccess = { lintConfig(it) },
            onFailure = { error -> ConfigLintResult(listOf(error.message ?: "Failed to read config.")) },
        )
    }

    private fun parseConfigFile(path: Path): LintConfig {
        // An empty document reads as null and maps to an empty config.
        val document = mapper.readValue(path.toFile(), GenericMapTypeReference()) ?: emptyMap()
        return ConfigMapper.toLintConfig(document)
    }

    /**
     * Each extends entry is a built-in or plugin preset name or a config file path relative to the
     * extending file's directory. Entries are merged in listed order, then the config itself on
     * top. visited is the current extends path, so a true cycle throws.
     */
    private fun resolveExtends(
        config: LintConfig,
        baseDirectory: Path,
        visited: List<Path>,
        pluginPresets: Map<String, LintConfig>,
    ): LintConfig {
        val base = config.extends.fold(LintConfig()) { current, extended ->
            val preset = BuiltInConfigs.byName[extended] ?: pluginPresets[extended]
            val parent = if (preset != null) {
                preset
            } else {
                val extendedPath = baseDirectory.resolve(extended).normalize().toAbsolutePath()
                if (extendedPath in visited) {
                    throw IllegalArgumentException("Circular extends detected: ${(visited + extendedPath).joinToString(" -> ")}")
                }
                resolveExtends(parseConfigFile(extendedPath), extendedPath.parent, visited + extendedPath, pluginPresets)
            }
            current.deepMerge(parent)
        }
        return base.deepMerge(config.copy(extends = emptyList()))
    }

    private fun findInvalidRuleIds(ruleIds: Set<String>): List<String> {
        // For example, "my-rule" and "org.rules/NoFoo" match, while "MyRule" fails because
        // uppercase is only allowed after the slash. The built-in ids (such as
        // operation-operationId) are valid as they stand.
        val ruleIdPattern = Regex("[a-z0-9.-]+(/[A-Za-z0-9._-]+)?")
        val builtInIds = with(BuiltInConfigs.all) { rules.keys + oas2Rules.keys + oas3_0Rules.keys + oas3_1Rules.keys + oas3_2Rules.keys }
        return ruleIds
            .filter { !ruleIdPattern.matches(it) && it !in builtInIds }
            .map { "Invalid rule id '$it'." }
    }

    // Relative file keys are resolved against the directory of the ignore file.
    private fun readIgnoreFile(path: Path): Map<String, Map<String, Set<String>>> =
        (mapper.readValue(path.toFile(), IgnoreFileTypeReference()) ?: emptyMap())
            .mapKeys {
                // For example, an ignore file in /proj with the key "specs/../api.yaml" becomes
                // "/proj/api.yaml". Duplicate pointers within a rule collapse into sets.
                Path.of(it.key).let { filePath ->
                    if (filePath.isAbsolute) {
                        filePath.toAbsolutePath().toString()
                    } else {
                        path.toAbsolutePath().parent.resolve(filePath).normalize().toAbsolutePath().toString()
                    }
                }
            }.mapValues { (_, rules) -> rules.mapValues { it.value.toSet() } }

    /**
     * These subclasses capture the full generic type for Jackson, so the ignore file deserializes
     * into nested maps of string lists.
     */
    private class IgnoreFileTypeReference : TypeReference<Map<String, Map<String, List<String>>>>()

    private class GenericMapTypeReference : TypeReference<Map<String, Any?>>()
}
