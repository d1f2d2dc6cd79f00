/*
 * Holds fixed build metadata as a singleton and formats a short version label.
 */
package io.ralraro.linter.ralraro.linter.core

object VersionInfo {
    val version: String = "0.1.11"
    val gitCommit: String = "ad6070289eebc17f39c40b63ef91bafc57b51643"
    val gitShortCommit: String = "ad607028"
    val group: String = "io.ralraro.linter"
    val name: String = "ralraro-linter-core"

    /**
     * Prefixes the version with v, giving v0.1.11; the commit fields are left out.
     */
    fun describe(): String = "v$version"
}
