/*
 * Answers lint questions for a loaded configuration: which API alias a target names, where paths
 * and plugin or ignore files live, and which rule, preprocessor or decorator settings apply for an
 * OpenAPI version and optional alias. Rule settings are merged across four layers, while
 * preprocessor and decorator settings take the first layer that defines the id. Relative paths are
 * always resolved against the working directory.
 */
package io.ralraro.linter.config

import io.ralraro.linter.model.ApiAliasConfig
import io.ralraro.linter.model.LintConfig
import io.ralraro.linter.model.LintProblem
import io.ralraro.linter.model.LintSeverity
import io.ralraro.linter.model.RuleConfig
import io.ralraro.linter.model.RuleSettings
import io.ralraro.linter.model.merge
import io.ralraro.linter.model.toRuleSettings
import io.ralraro.linter.model.versionDecoratorsFor
import io.ralraro.linter.model.versionPreprocessorsFor
import io.ralraro.linter.model.versionRulesFor
import io.ralraro.linter.plugin.LoadedPlugin
import io.ralraro.linter.plugin.PluginContribution
import java.nio.file.Path

data class ResolvedLintConfig(
  val lintConfig: LintConfig,
  val configPath: Path?,
  val ignorePath: Path?,
  val ignore: Map<String, Map<String, Set<String>>>,
  val workingDirectory: Path,
  val plugins: PluginContribution = PluginContribution.empty,
) {
  /**
   * An exact alias key wins first; otherwise the target is compared as a resolved path with each
   * API's resolved root, and APIs without a root never match.
   */
  fun aliasNameFor(target: String): String? {
    if (lintConfig.apis.containsKey(target)) return target

    // With working directory /work, the target "specs/../api.yaml" becomes /work/api.yaml and
    // matches an API whose root is "api.yaml".
    val absoluteTarget = resolvePath(target)
    return lintConfig.apis
      .entries
      .firstOrNull { api -> api.value.root?.let { resolvePath(it) } == absoluteTarget }
      ?.key
  }

  fun configuredTargets(): List<String> {
    return lintConfig.apis.keys.toList()
  }

  fun resolveTarget(target: String): String {
    // A name with no alias, or an alias with no root, is treated as a path itself.
    val root = lintConfig.apis[target]?.root ?: target
    return resolvePath(root)
  }

  fun pluginDirectory(): Path {
    // Plugins sit beside the config file, or in the working directory when no config path is
    // known.
    return configPath?.parent ?: workingDirectory
  }

  fun pluginReferences(): List<String> {
    return plugins.plugins.map(LoadedPlugin::absolutePath)
  }

  fun hasPluginAssertion(assertionName: String): Boolean {
    return assertionName in plugins.assertionIds()
  }

  fun ignoreFilePath(): Path {
    // An explicit ignore path takes precedence over the default file in the plugin directory.
    return ignorePath ?: pluginDirectory().resolve(".ralraro-lint-ignore.yaml")
  }

  fun ruleConfig(ruleId: String, version: OpenApiVersion, alias: String? = null): RuleConfig {
    val api = aliasConfigFor(alias)
    // The layers run from global-by-version to alias-specific, and the merge folds them in this
    // order, so reordering them changes the result.
    val candidates = listOf(
      lintConfig.versionRulesFor(version)[ruleId],
      lintConfig.rules[ruleId],
      api.versionRulesFor(version)[ruleId],
      api.rules[ruleId],
    )

    // A rule defined in no layer is reported as off.
    return candidates.mergeRuleConfigs() ?: RuleConfig.SeverityOnly(LintSeverity.off)
  }

  fun allRuleConfigs(version: OpenApiVersion, alias: String? = null): Map<String, RuleConfig> {
    val api = aliasConfigFor(alias)
    val versionRules = lintConfig.versionRulesFor(version)
    val rules = lintConfig.rules
    val versionApiRules = api.versionRulesFor(version)
    val apiRules = api.rules

    // Every rule id seen in any layer is merged the same way as ruleConfig does for a single id.
    return (versionRules.keys + rules.keys + versionApiRules.keys + apiRules.keys).associateWithNotNull { ruleId ->
      listOf(
        versionRules[ruleId],
        rules[ruleId],
        versionApiRules[ruleId],
        apiRules[ruleId],
      ).mergeRuleConfigs()
    }
  }

  internal fun configurableRules(version: OpenApiVersion, alias: String? = null): List<ConfigurableRuleDefinition> {
    return ConfigurableRuleClassifier.configurableRules(allRuleConfigs(version, alias))
  }

  fun preprocessorConfig(preprocessorId: String, version: OpenApiVersion, alias: String? = null): RuleConfig {
    val api = aliasConfigFor(alias)
    // The alias-specific entry is checked first and the global-by-version entry last; the first
    // one found is returned whole, with no merging. For example, an id set only in the alias's
    // version section returns that config even when a global entry exists.
    return api.preprocessors[preprocessorId]
      ?: api.versionPreprocessorsFor(version)[preprocessorId]
      ?: lintConfig.preprocessors[preprocessorId]
      ?: lintConfig.versionPreprocessorsFor(version)[preprocessorId]
      ?: RuleConfig.SeverityOnly(LintSeverity.off)
  }

  fun decoratorConfig(decoratorId: String, version: OpenApiVersion, alias: String? = null): RuleConfig {
    val api = aliasConfigFor(alias)
    return api.decorators[decoratorId]
      ?: api.versionDecoratorsFor(version)[decoratorId]
      ?: lintConfig.decorators[decoratorId]
      ?: lintConfig.versionDecoratorsFor(version)[decoratorId]
      ?: RuleConfig.SeverityOnly(LintSeverity.off)
  }

  fun preprocessorSettings(preprocessorId: String, version: OpenApiVersion, alias: String? = null): RuleSettings {
    return preprocessorConfig(preprocessorId, version, alias).toRuleSettings()
  }

  fun decoratorSettings(decoratorId: String, version: OpenApiVersion, alias: String? = null): RuleSettings {
    return decoratorConfig(decoratorId, version, alias).toRuleSettings()
  }

  fun ruleSettings(ruleId: String, version: OpenApiVersion, alias: String? = null): RuleSettings {
    return ruleConfig(ruleId, version, alias).toRuleSettings()
  }

  fun ruleOptions(ruleId: String, version: OpenApiVersion, alias: String? = null): Map<String, Any?> {
    val config = ruleConfig(ruleId, version, alias)
    // Only detailed configs carry options, so a severity-only or unset rule yields an empty map.
    return if (config is RuleConfig.Detailed) config.options else emptyMap()
  }

  fun ignoreProblem(problem: LintProblem): LintProblem {
    // Only the first location decides; a problem with no location is returned unchanged.
    val firstLocation = problem.location.firstOrNull() ?: return problem
    // The ignore map is keyed by absolute source ref, then rule id, then the set of ignored
    // pointers.
    val sourceIgnores = ignore[firstLocation.source.absoluteRef] ?: return problem
    val ignoredPointers = sourceIgnores[problem.ruleId] ?: return problem
    return if (firstLocation.pointer in ignoredPointers) {
      // A matched problem comes back as a copy flagged ignored rather than being dropped.
      problem.copy(ignored = true)
    } else {
      problem
    }
  }

  fun clearIgnoreFor(source: String): Map<String, Map<String, Set<String>>> {
    // This returns a new map without that source, and this config's own ignore map is left
    // unchanged.
    return ignore - source
  }

  private fun aliasConfigFor(alias: String?): ApiAliasConfig {
    // A null or unknown alias falls back to a default-constructed ApiAliasConfig, so alias-level
    // lookups use its defaults.
    return alias?.let { lintConfig.apis[it] } ?: ApiAliasConfig()
  }

  // Merges the non-null configs from left to right.
  private fun List<RuleConfig?>.mergeRuleConfigs(): RuleConfig? {
    // An empty or all-null list gives null, which callers use to mean the rule is not configured.
    return filterNotNull().reduceOrNull { base, override -> base.merge(override) }
  }

  // Maps each key to its transformed value, skipping keys whose value is null.
  private inline fun <K, V : Any> Iterable<K>.associateWithNotNull(transform: (K) -> V?): Map<K, V> {
    return buildMap {
      for (key in this@associateWithNotNull) {
        transform(key)?.let { put(key, it) }
      }
    }
  }

  // Turns a path into a normalized absolute path, resolving relative ones against the working directory.
  private fun resolvePath(path: String): String {
    val candidate = Path.of(path)
    return if (candidate.isAbsolute) {
      // Normalizing both sides lets "/a/b/../c" and "/a/c" compare equal in aliasNameFor.
      candidate.normalize().toAbsolutePath().toString()
    } else {
      workingDirectory.resolve(candidate).normalize().toAbsolutePath().toString()
    }
  }
}
