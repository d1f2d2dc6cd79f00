/*
 * Finds the linter's YAML config in one directory, preferring the .yaml name, and finds the ignore
 * file next to it.
 */
package io.ralraro.linter.internal.config

import java.nio.file.Files
import java.nio.file.Path

internal object ConfigFileLocator {
    private val configFileNames = listOf("ralraro-linter.yaml", "ralraro-linter.yml")

    fun findConfigFile(dir: Path): Path? {
        return configFileNames
            .map { dir.resolve(it) }
            .firstOrNull { Files.exists(it) }
    }

    fun findIgnoreFile(configPath: Path?, fallbackDir: Path): Path? {
        // A missing or parentless config path falls back to the given directory.
        val dir = configPath?.parent ?: fallbackDir
        val candidate = dir.resolve(".ralraro-lint-ignore.yaml")
        return if (Files.exists(candidate)) candidate else null
    }
}
