/*
 * Public entry point for the linter. Callers load a Config from a local path or fetch one from a
 * config repository, then pass it with a LintRequest to lint, which returns a JSON report.
 * Repository fetches are checked out under the working directory. refreshConfig yields a Config
 * only when the fetched repository reports itself available. Each working-directory default is the
 * process's current directory, computed afresh on every call.
 */
package io.ralraro.linter.api

import io.ralraro.linter.internal.config.ConfigLoader
import io.ralraro.linter.internal.config.ConfigRepoFetcher
import io.ralraro.linter.internal.config.FetchedConfigRepo
import io.ralraro.linter.internal.report.ReportFormatter
import io.ralraro.linter.internal.lint.LintEngine
import io.ralraro.linter.internal.model.OutputFormat

import java.nio.file.Path

public object RalraroLinter {
    public fun loadConfig(
        configPath: Path,
        workingDirectory: Path = Path.of("").toAbsolutePath(),
    ): Config = Config(
        configPath = configPath,
        workingDirectory = workingDirectory,
        profiledConfig = ConfigLoader.loadValidatedConfig(configPath),
    )

    /**
     * Returns the fetched repository's config path without checking isAvailable, unlike
     * refreshConfig.
     */
    public fun resolveConfigPath(
        configRepoUrl: String,
        repoRelativeConfigPath: String? = null,
        configRepoToken: String? = null,
        workingDirectory: Path = Path.of("").toAbsolutePath(),
    ): Path = fetchConfigRepo(
        configRepoUrl = configRepoUrl,
        repoRelativeConfigPath = repoRelativeConfigPath,
        configRepoToken = configRepoToken,
        workingDirectory = workingDirectory,
    ).configPath

    public fun refreshConfig(
        configRepoUrl: String,
        configRepoToken: String? = null,
        workingDirectory: Path = Path.of("").toAbsolutePath(),
    ): Config? {
        // Always fetches with no repo-relative config path.
        val fetchedRepo = fetchConfigRepo(
            configRepoUrl = configRepoUrl,
            repoRelativeConfigPath = null,
            configRepoToken = configRepoToken,
            workingDirectory = workingDirectory,
        )

        // If the fetched repository is not available, the result is null. Otherwise its config
        // path is loaded as in loadConfig, keeping the same working directory.
        return fetchedRepo.takeIf(FetchedConfigRepo::isAvailable)?.let { repo ->
            loadConfig(
                configPath = repo.configPath,
                workingDirectory = workingDirectory,
            )
        }
    }

    // The config repository is checked out below the working directory.
    private fun fetchConfigRepo(
        configRepoUrl: String,
        repoRelativeConfigPath: String?,
        configRepoToken: String?,
        workingDirectory: Path,
    ): FetchedConfigRepo = ConfigRepoFetcher.fetch(
        configRepoUrl = configRepoUrl,
        repoRelativeConfigPath = repoRelativeConfigPath,
        checkoutRoot = workingDirectory.resolve(".ralraro-linter"),
        token = configRepoToken,
    )

    /**
     * The request's profile selects the resolved config, which is rebuilt from the Config on every
     * call.
     */
    public fun lint(request: LintRequest, config: Config): String {
        val lintResult = LintEngine.lint(
            request.source,
            request.sourcePath,
            config.forProfile(request.profile),
        )
        // Output is always JSON. The report options map the single source path to its text, so the
        // formatter can look up that source.
        return ReportFormatter.format(
            result = lintResult,
            outputFormat = OutputFormat.json,
            reportOptions = ReportFormatter.ReportOptions(
                sourceByPath = mapOf(request.sourcePath to request.source),
            ),
        )
    }
}
