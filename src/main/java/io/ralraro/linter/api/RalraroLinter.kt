/*
 * Public entry point that hands work to config discovery, config loading, the lint engine and
 * plugin shutdown. Each lint call builds a fresh LintEngine over BuiltInSpecLinters.all(). When no
 * config is passed, loadConfig() runs with its defaults, resolved against the current directory.
 * close() shuts down the JavaScript plugin bridge.
 */
package io.ralraro.linter.api

import io.ralraro.linter.config.ConfigDiscovery
import io.ralraro.linter.config.ConfigLoader
import io.ralraro.linter.config.ResolvedLintConfig
import io.ralraro.linter.engine.BuiltInSpecLinters
import io.ralraro.linter.engine.LintEngine
import io.ralraro.linter.model.ConfigLintResult
import io.ralraro.linter.model.LintConfig
import io.ralraro.linter.model.LintResult
import io.ralraro.linter.plugin.JavaScriptPluginBridge
import java.nio.file.Path

object RalraroLinter {
    /**
     * The default is the absolute form of the process's current directory, evaluated again on each
     * call.
     */
    fun findConfig(workingDirectory: Path = Path.of("").toAbsolutePath()): Path? {
        return ConfigDiscovery.findConfig(workingDirectory)
    }

    fun loadConfig(
        path: String? = null,
        customExtends: List<String>? = null,
        workingDirectory: Path = Path.of("").toAbsolutePath(),
    ): ResolvedLintConfig {
        // A null path stays null instead of becoming an empty Path, so ConfigLoader receives null.
        return ConfigLoader.load(path?.let { Path.of(it) }, customExtends, workingDirectory)
    }

    fun lintFile(
        target: String,
        config: ResolvedLintConfig = loadConfig(),
    ): LintResult {
        return LintEngine(BuiltInSpecLinters.all()).lintFile(target, config)
    }

    fun lintText(
        source: String,
        sourcePath: String,
        config: ResolvedLintConfig = loadConfig(),
    ): LintResult {
        return LintEngine(BuiltInSpecLinters.all()).lintText(source, sourcePath, config)
    }

    fun lintDocument(
        document: Any,
        config: ResolvedLintConfig = loadConfig(),
    ): LintResult {
        return LintEngine(BuiltInSpecLinters.all()).lintDocument(document, config)
    }

    /**
     * This overload checks an in-memory config, while the one below checks a config read from a
     * path string.
     */
    fun lintConfig(config: LintConfig): ConfigLintResult {
        return ConfigLoader.lintConfig(config)
    }

    fun lintConfig(path: String): ConfigLintResult {
        return ConfigLoader.lintConfig(path)
    }

    @Throws(InterruptedException::class)
    fun close() {
        JavaScriptPluginBridge.close()
    }
}
