/*
 * Constant build metadata strings for the linter core module.
 */
package io.ralraro.ralraro.linter.core

object VersionInfo {
    val version: String = "0.1.9"

    val gitCommit: String = "97003d957bc77e6df2ee658255cd5c6a5dba03a6"

    val gitShortCommit: String = "97003d95"

    val group: String = "io.ralraro"

    val name: String = "ralraro-linter-core"

    /**
     * Literal text, not built from version, so update both together.
     */
    fun describe(): String = "v0.1.9"
}
