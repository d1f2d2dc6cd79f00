/*
 * Locates the linter config and its ignore file by checking fixed file names on disk.
 */
package io.ralraro.linter.config

import java.nio.file.Files
import java.nio.file.Path

internal object ConfigDiscovery {
    private val configFileNames = listOf("ralraro-linter.yaml", "ralraro-linter.yml")

    fun findConfig(workingDirectory: Path): Path? {
        // The .yaml name is tried first, so it wins when both files exist.
        return configFileNames.map(workingDirectory::resolve).firstOrNull { Files.exists(it) }
    }

    fun ignoreFileFor(configPath: Path?, workingDirectory: Path): Path? {
        // This falls back to the working directory when there is no config path, or when that path
        // has no parent.
        val parentDirectory = configPath?.parent ?: workingDirectory
        return parentDirectory.resolve(".ralraro-lint-ignore.yaml").takeIf { Files.exists(it) }
    }
}
