/*
 * Exposes fixed build metadata as constants needing no initialization: the release version, full
 * and short commit hashes, and artifact coordinates.
 */
package io.ralraro.enterprise.linter

/**
 * Build identity: the semantic version plus the exact source commit of this build.
 */
object VersionInfo {
    val version: String = "1.29.2"
    val gitCommit: String = "470f0ec409ce00f8647e4e4d1004b41fb2091b9d"
    /**
     * Equals the first eight characters of gitCommit, so the two must be updated together.
     */
    val gitShortCommit: String = "470f0ec4"
    val group: String = "io.ralraro.enterprise"
    val name: String = "linter"

    /** Human-readable identity, e.g. "v1.29.2(470f0ec4)". */
    fun describe(): String = "v$version($gitShortCommit)"
}
