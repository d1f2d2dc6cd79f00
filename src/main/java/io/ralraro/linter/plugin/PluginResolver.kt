/*
 * Turns a plugin reference into an absolute local path when it exists relative to the config
 * directory, otherwise returns it unchanged.
 */
package io.ralraro.linter.plugin

import java.nio.file.Files
import java.nio.file.Path

object PluginResolver {
    fun resolve(pluginReference: String, configDirectory: Path): String {
        // An absolute reference replaces the config directory entirely when resolved, and
        // normalize collapses segments such as `..`.
        val localCandidate = configDirectory.resolve(pluginReference).normalize()
        return if (Files.exists(localCandidate)) {
            localCandidate.toAbsolutePath().toString()
        } else pluginReference
    }
}
