/*
 * Holds fixed build metadata for the CLI as constants; describe() builds a display string by
 * prefixing the version with "v".
 */
package io.ralraro.linter.ralraro.linter.cli

object VersionInfo {
    val version: String = "0.1.11"
    val gitCommit: String = "ad6070289eebc17f39c40b63ef91bafc57b51643"
    /**
     * Matches the first eight characters of gitCommit.
     */
    val gitShortCommit: String = "ad607028"
    val group: String = "io.ralraro.linter"
    val name: String = "ralraro-linter-cli"

    /** Human-friendly version string: "v<version>". */
    fun describe(): String = "v$version"
}
