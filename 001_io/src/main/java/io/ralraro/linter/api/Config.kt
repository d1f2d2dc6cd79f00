/*
 * Holds a config file's path, its working directory and an already-loaded profiled config, and
 * turns them into a resolved lint config for one named profile when asked.
 */
package io.ralraro.linter.api

import io.ralraro.linter.internal.config.ConfigLoader
import io.ralraro.linter.internal.config.ResolvedLintConfig
import io.ralraro.linter.internal.model.ProfiledLintConfig

import java.nio.file.Path

public class Config internal constructor(
    private val configPath: Path,
    private val workingDirectory: Path,
    private val profiledConfig: ProfiledLintConfig,
) {
    /**
     * Builds a new resolved config on every call; no result is cached here.
     */
    internal fun forProfile(profile: String): ResolvedLintConfig = ConfigLoader.buildLintConfig(
        profiledConfig = profiledConfig,
        configPath = configPath,
        workingDirectory = workingDirectory,
        profile = profile,
    )
}
