/*
 * Loads the linter's YAML configuration and turns one of its profiles into the two LintConfig
 * objects that linting runs with. The file is first read as a generic map, which ConfigParser
 * converts into a ProfiledLintConfig, and validateConfig then collects every problem before
 * loading is allowed to go on. Profile resolution follows the profile `extends` chains
 * recursively. It layers rulesets, included rules, exclusions and overrides in that order. Ignore
 * files are read and written through the same YAML mapper, and relative file keys are rebased when
 * they are read.
 */
package io.ralraro.linter.internal.config

import com.fasterxml.jackson.core.type.TypeReference
import com.fasterxml.jackson.databind.DeserializationFeature
import com.fasterxml.jackson.databind.ObjectMapper
import com.fasterxml.jackson.dataformat.yaml.YAMLFactory
import com.fasterxml.jackson.module.kotlin.KotlinModule
import io.ralraro.linter.internal.ast.RuleRegistry
import io.ralraro.linter.internal.model.ConfigLintResult
import io.ralraro.linter.internal.model.LintConfig
import io.ralraro.linter.internal.model.LintSeverity
import io.ralraro.linter.internal.model.ProfileConfig
import io.ralraro.linter.internal.model.ProfiledLintConfig
import io.ralraro.linter.internal.model.RuleConfig
import io.ralraro.linter.internal.model.deepMerge
import java.nio.file.Files
import java.nio.file.Path

object ConfigLoader {
    /**
     * This YAML mapper has the Kotlin module registered and ignores unknown properties, so
     * unexpected keys in the config are skipped instead of failing. It is also used to serialize
     * the ignore file, so that file is written as YAML.
     */
    val mapper: ObjectMapper =
        ObjectMapper(YAMLFactory())
            .registerModule(KotlinModule.Builder().build())
            .configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false)

    fun loadLintConfig(
        configPath: Path?,
        selectedRules: List<String>?,
        basePath: Path,
        profile: String? = null,
    ): LoadedLintConfig {
        // An explicit path takes priority. If there is none, the locator searches from basePath,
        // and if that also finds nothing the load fails at once.
        val resolvedConfigPath =
            configPath
                ?: ConfigFileLocator.findConfigFile(basePath)
                ?: throw IllegalArgumentException("No config file found. Create ralraro-linter.yaml with rules and at least one profile.")

        val config = loadValidatedConfig(resolvedConfigPath)
        return buildLintConfig(config, resolvedConfigPath, selectedRules, basePath, profile)
    }

    fun loadValidatedConfig(path: Path): ProfiledLintConfig {
        val config = parseConfigFile(path)
        val result = validateConfig(config)
        // require throws IllegalArgumentException with all validation problems joined one per
        // line, so the caller sees the complete list rather than only the first problem.
        require(result.problems.isEmpty()) { result.problems.joinToString("\n") }
        return config
    }

    fun buildLintConfig(
        config: ProfiledLintConfig,
        configPath: Path,
        selectedRules: List<String>? = null,
        basePath: Path,
        profile: String? = null,
    ): LoadedLintConfig {
        val presets = PresetConfigs.presets
        val resolvedProfileName = resolveProfileName(config, profile)
        // When CLI rules are given, they replace the chosen profile's rules.extends ruleset list
        // before any resolution happens, and the later steps all work on this modified config.
        val configWithCliRules = withProfileRules(config, resolvedProfileName, selectedRules)
        val ignorePath = ConfigFileLocator.findIgnoreFile(configPath, basePath)
        // Both configs come from the same profile. With strict=true, resolveRuleSets contributes
        // nothing for any ruleset, so the second config holds only inherited, included, excluded
        // and overridden rules.
        val profiledConfig = resolveProfile(configWithCliRules, resolvedProfileName, presets, false)
        val strictConfig = resolveProfile(configWithCliRules, resolvedProfileName, presets, true)
        return LoadedLintConfig(
            profiledConfig,
            strictConfig,
            configPath,
            ignorePath,
            ignorePath?.let { readIgnoreFile(it) }.orEmpty(),
            basePath,
            resolvedProfileName,
            configWithCliRules.profiles.keys.sorted(),
        )
    }

    /**
     * Unlike loadValidatedConfig, this never throws on bad input. Read, YAML or parse failures
     * become a single-problem result, and only a file that parses successfully gets full
     * validation.
     */
    fun validateConfigFile(path: String): ConfigLintResult {
        val configPath = Path.of(path)
        return runCatching { parseConfigFile(configPath) }.fold(
            onSuccess = { validateConfig(it) },
            onFailure = { error -> ConfigLintResult(listOf(error.message ?: "Failed to read config.")) },
        )
    }

    fun writeIgnoreFile(
        ignoreRules: Map<String, Map<String, Set<String>>>,
        path: Path,
    ) {
        // Rule ids are sorted inside each envelope so the written output is stable. The outer map
        // keys keep the iteration order of the input maps.
        val canonicalIgnoreRules = ignoreRules.mapValues { (_, rulesInEnvelope) -> rulesInEnvelope.mapValues { (_, ruleIds) -> ruleIds.sorted() } }
        val serialized = mapper.writeValueAsString(canonicalIgnoreRules)
        Files.writeString(path, "# This file instructs Ralraro Linter to ignore the rules contained for specific parts of your API.\n$serialized")
    }

    private fun parseConfigFile(path: Path): ProfiledLintConfig {
        // The document is read as an untyped map, and ConfigParser reports structural problems;
        // any such problem aborts the load through require.
        val document = mapper.readValue(path.toFile(), GenericMapTypeReference())
        val parsed = ConfigParser.parse(document)
        require(parsed.problems.isEmpty()) { parsed.problems.joinToString("\n") }
        return parsed.config
    }

    /**
     * Checks are cumulative rather than fail-fast, and the final distinct() drops messages that
     * would otherwise be repeated for every profile that hits the same issue.
     */
    private fun validateConfig(config: ProfiledLintConfig): ConfigLintResult {
        val problems = mutableListOf<String>()
        if (config.profiles.isEmpty()) {
            problems += "Config must define at least one profile."
        }

        val profileNames = config.profiles.keys
        val builtInRuleIds = builtInRuleIds()

        config.rules.keys.forEach { ruleId ->
            if (ruleId in builtInRuleIds) {
                problems += "Built-in rule '$ruleId' must not be declared in root rules inventory."
            }
        }

        // Custom root rule ids must match the id pattern, and built-in ids are exempt from that
        // check.
        problems += findInvalidRuleIds(config.rules.keys, builtInRuleIds)

        config.profiles.forEach { (profileName, profile) ->
            profile.extends.forEach { extendedProfileName ->
                if (extendedProfileName !in profileNames) {
                    problems += "Unknown profile '$extendedProfileName' referenced from profile '$profileName'."
                }
            }

            // A rules.extends name must be a preset. If it also matches a profile name, a second,
            // separate problem is reported, because profiles can only be inherited through the
            // profile-level extends.
            profile.rules.extends.forEach { rulesetName ->
                if (rulesetName !in PresetConfigs.presets.keys) {
                    problems += "Unknown ruleset '$rulesetName' referenced from profile '$profileName'.rules."
                }
                if (rulesetName in profileNames) {
                    problems += "Profile '$rulesetName' must not be referenced from profile '$profileName'.rules.extends."
                }
            }

            // Included rules must be either built-in or declared in the root rules map. Exclude
            // and override ids, by contrast, are only checked against the id pattern.
            profile.rules.include.forEach { ruleReference ->
                if (ruleReference !in builtInRuleIds && ruleReference !in config.rules.keys) {
                    problems += "Unknown included rule '$ruleReference' in profile '$profileName'."
                }
            }

            problems += findInvalidRuleIds(profile.rules.exclude.toSet(), builtInRuleIds)
            problems += findInvalidRuleIds(profile.rules.override.keys, builtInRuleIds)
        }

        problems += validateProfileCycles(config)

        return ConfigLintResult(problems.distinct())
    }

    /**
     * For example, with profiles {a} the result is a; with {a, default} it is default; with {a, b}
     * and no selection the call throws and lists a, b.
     */
    private fun resolveProfileName(
        config: ProfiledLintConfig,
        selectedProfile: String?,
    ): String =
        selectedProfile?.let { profile ->
            if (config.profiles[profile] != null) {
                profile
            } else {
                throw IllegalArgumentException("Unknown profile '$profile'. Available profiles: ${config.profiles.keys.sorted().joinToString(", ")}")
            }
        } ?: run {
            when (config.profiles.size) {
                0 -> throw IllegalArgumentException("Config must define at least one profile.")
                1 -> config.profiles.keys.single()
                else ->
                    if (config.profiles["default"] != null) {
                        "default"
                    } else {
                        throw IllegalArgumentException("Multiple profiles are available. Pass --profile with one of: ${config.profiles.keys.sorted().joinToString(", ")}")
                    }
            }
        }

    /**
     * visited is the current extends path, not a global set, so a diamond where two parents share
     * an ancestor resolves that ancestor twice, while a true cycle throws. Parent results are
     * folded in their listed order before this profile's own layers are applied.
     */
    private fun resolveProfile(
        config: ProfiledLintConfig,
        profileName: String,
        presets: Map<String, LintConfig>,
        strict: Boolean,
        visited: List<String> = emptyList(),
    ): LintConfig {
        if (profileName in visited) {
            throw IllegalArgumentException("Circular profile extends detected: ${(visited + profileName).joinToString(" -> ")}")
        }

        val profile = config.profiles[profileName] ?: throw IllegalArgumentException("Unknown profile '$profileName'.")
        // mergedProfile includes the ancestors' ProfileConfig sections, so inherited rulesets,
        // includes, excludes, overrides and types are applied here as well as through baseConfig.
        val mergedProfile = resolveProfileConfig(config, profileName, visited)
        val baseConfig = profile.extends.fold(LintConfig()) { current, parentProfileName ->
            merge(current, resolveProfile(config, parentProfileName, presets, strict, visited + profileName))
        }
        val selectedRules =
            merge(
                merge(baseConfig, resolveRuleSets(mergedProfile.rules.extends, presets, strict)),
                selectRules(config, mergedProfile.rules.include),
            )
        // Each excluded id is given severity off, and this layer is merged after the selected
        // rules so that the exclusion is recorded for that id.
        val excludedRules = LintConfig(rules = mergedProfile.rules.exclude.associateWith { RuleConfig.SeverityOnly(LintSeverity.off) })

        return merge(
            selectedRules.withSkippedRules(mergedProfile.rules.exclude),
            merge(excludedRules, LintConfig(types = mergedProfile.types, rules = mergedProfile.rules.override)),
        )
    }

    /**
     * extends is cleared on the base copy so the merged result carries no parent list. Each parent
     * is resolved recursively and passed as deepMerge's first argument, with the accumulated
     * profile as the second. For example, C extends [A, B] gives deepMerge(B*, deepMerge(A*, C)).
     */
    private fun resolveProfileConfig(
        config: ProfiledLintConfig,
        profileName: String,
        visited: List<String>,
    ): ProfileConfig {
        if (profileName in visited) {
            throw IllegalArgumentException("Circular profile extends detected: ${(visited + profileName).joinToString(" -> ")}")
        }

        val profile = config.profiles[profileName] ?: throw IllegalArgumentException("Unknown profile '$profileName'.")
        val baseProfile = profile.copy(extends = emptyList())

        return profile.extends.fold(baseProfile) { mergedSoFar, parentProfileName ->
            val resolvedParent = resolveProfileConfig(config, parentProfileName, visited + profileName)
            deepMerge(resolvedParent, mergedSoFar)
        }
    }

    /**
     * Unknown ruleset names contribute an empty config. When strict is true, every name
     * contributes an empty config regardless of whether it is known.
     */
    private fun resolveRuleSets(
        ruleSetNames: List<String>,
        presets: Map<String, LintConfig>,
        strict: Boolean,
    ): LintConfig =
        ruleSetNames.fold(LintConfig()) { current, ruleSetName ->
            merge(
                current,
                if (!strict && presets.containsKey(ruleSetName)) presets.getValue(ruleSetName) else LintConfig(),
            )
        }

    /**
     * An included id is looked up both in the recommended preset, across all version-specific
     * maps, and in the config's custom root rules, and both matches are merged.
     */
    private fun selectRules(
        config: ProfiledLintConfig,
        ruleIds: List<String>,
    ): LintConfig {
        if (ruleIds.isEmpty()) {
            return LintConfig()
        }

        val selectedIds = ruleIds.toSet()
        val presetRules = filterRulesById(PresetConfigs.recommendedConfig, selectedIds)
        val customRules = config.rules.filterKeys { it in selectedIds }
        return merge(presetRules, LintConfig(rules = customRules))
    }

    /**
     * A null selection leaves the config untouched, while an empty list clears the profile's
     * rulesets. getValue cannot miss here, because profileName comes from resolveProfileName.
     */
    private fun withProfileRules(
        config: ProfiledLintConfig,
        profileName: String,
        selectedRules: List<String>?,
    ): ProfiledLintConfig =
        selectedRules
            ?.let {
                val currentProfile = config.profiles.getValue(profileName)
                config.copy(
                    profiles = config.profiles + (profileName to currentProfile.copy(rules = currentProfile.rules.copy(extends = it))),
                )
            }
            ?: config

    /**
     * This is a depth-first search: visited holds finished profiles and inProgress holds those on
     * the current path. For example, with a extends b and b extends a, visiting a, then b, then a
     * again fails the add and reports "a -> b -> a".
     */
    private fun validateProfileCycles(config: ProfiledLintConfig): List<String> {
        val problems = mutableListOf<String>()
        val visited = linkedSetOf<String>()
        val inProgress = linkedSetOf<String>()

        fun visit(
            profileName: String,
            chain: List<String>,
        ) {
            if (profileName in visited) {
                return
            }
            if (!inProgress.add(profileName)) {
                problems += "Circular profile extends detected: ${(chain + profileName).joinToString(" -> ")}"
                return
            }

            val profile = config.profiles[profileName] ?: return
            // Parents that are not defined as profiles are skipped here, because validateConfig
            // already reports them as unknown.
            profile.extends.filter { config.profiles.containsKey(it) }.forEach { visit(it, chain + profileName) }

            inProgress.remove(profileName)
            visited += profileName
        }

        config.profiles.keys.forEach { visit(it, emptyList()) }
        return problems
    }

    /**
     * The result is the union of rule ids across every OpenApiVersion, and it is recomputed on
     * each call.
     */
    private fun builtInRuleIds(): Set<String> =
        OpenApiVersion.entries
            .flatMap { version -> RuleRegistry.rulesFor(version).map { rule -> rule.id } }
            .toSet()

    private fun findInvalidRuleIds(ruleIds: Set<String>, allowedRuleIds: Set<String> = emptySet()): List<String> {
        // For example, "my-rule" and "org.rules/NoFoo" match, while "MyRule" fails because
        // uppercase is only allowed after the slash.
        val ruleIdPattern = Regex("[a-z0-9.-]+(/[A-Za-z0-9._-]+)?")
        return ruleIds
            .filter { it !in allowedRuleIds && !ruleIdPattern.matches(it) }
            .map { "Invalid rule id '$it'." }
    }

    /**
     * The general rule map and each version-specific rule map are all restricted to the same id
     * set, and the other fields are copied unchanged.
     */
    private fun filterRulesById(
        config: LintConfig,
        ruleIds: Set<String>,
    ): LintConfig =
        config.copy(
            rules = config.rules.filterKeys { it in ruleIds },
            oas2Rules = config.oas2Rules.filterKeys { it in ruleIds },
            oas3_0Rules = config.oas3_0Rules.filterKeys { it in ruleIds },
            oas3_1Rules = config.oas3_1Rules.filterKeys { it in ruleIds },
            oas3_2Rules = config.oas3_2Rules.filterKeys { it in ruleIds },
        )

    // Relative file keys are resolved against the directory of the ignore file.
    private fun readIgnoreFile(path: Path): Map<String, Map<String, Set<String>>> =
        mapper
            .readValue(path.toFile(), IgnoreFileTypeReference())
            .mapKeys {
                // For example, an ignore file in /proj with the key "specs/../api.yaml" becomes
                // "/proj/api.yaml". Duplicate rule ids within an envelope collapse when the lists
                // are converted to sets.
                Path.of(it.key).let { filePath ->
                    if (filePath.isAbsolute) {
                        filePath.toAbsolutePath().toString()
                    } else {
                        path.parent.resolve(filePath).normalize().toAbsolutePath().toString()
                    }
                }
            }.mapValues { (_, rules) -> rules.mapValues { it.value.toSet() } }

    /**
     * These subclasses capture the full generic type for Jackson, so the ignore file deserializes
     * into nested maps of string lists.
     */
    private class IgnoreFileTypeReference : TypeReference<Map<String, Map<String, List<String>>>>()

    private class GenericMapTypeReference : TypeReference<Map<String, Any>>()
}
