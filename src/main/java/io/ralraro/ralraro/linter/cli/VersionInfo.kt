/*
 * Fixed build metadata for the linter command-line tool, exposed as constant values.
 */
package io.ralraro.ralraro.linter.cli

object VersionInfo {

    val version: String = "0.1.9"
    val gitCommit: String = "97003d957bc77e6df2ee658255cd5c6a5dba03a6"
    val gitShortCommit: String = "97003d95"
    val group: String = "io.ralraro"
    val name: String = "ralraro-linter-cli"

    /**
     * Uses only the version, giving "v0.1.9" here.
     */
    fun describe(): String = "v$version"
}
