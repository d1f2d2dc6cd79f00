/*
 * Internal facade that locates, loads and applies lint configs. Each lint call builds a new Linter
 * over the default rules and runs it on the source with a resolved config. When no config is
 * passed, loadConfig runs with its default arguments.
 */
package io.ralraro.linter.internal.lint

import io.ralraro.linter.internal.api.LintDefaults
import io.ralraro.linter.internal.api.Linter
import io.ralraro.linter.internal.config.ConfigFileLocator
import io.ralraro.linter.internal.config.ConfigLoader
import io.ralraro.linter.internal.config.ResolvedLintConfig
import io.ralraro.linter.internal.model.LintResult

import java.nio.file.Path

object LintEngine {
    fun findConfigFile(startPath: Path = Path.of("").toAbsolutePath()): Path? {
        return ConfigFileLocator.findConfigFile(startPath)
    }

    fun loadConfig(
        configPath: String? = null,
        rules: List<String>? = null,
        profile: String? = null,
        workingDirectory: Path = Path.of("").toAbsolutePath(),
    ): ResolvedLintConfig {
        // A null configPath stays null instead of becoming a Path; rules and profile pass through
        // unchanged.
        return ConfigLoader.loadLintConfig(
            explicitConfigPath = configPath?.let(Path::of),
            ruleArgs = rules,
            workingDirectory = workingDirectory,
            profile = profile,
        )
    }

    /**
     * The default config is loaded again on every call that omits it. This overload passes no
     * source path to the Linter.
     */
    fun lint(source: String, config: ResolvedLintConfig = loadConfig()): LintResult {
        return Linter(LintDefaults.defaultRules()).lint(source, config)
    }

    fun lint(source: String, sourcePath: String, config: ResolvedLintConfig = loadConfig()): LintResult {
        return Linter(LintDefaults.defaultRules()).lint(source, sourcePath, config)
    }
}
