/*
 * Lists the severity levels; serializedName turns warn into "warning" and leaves the others as
 * named.
 */
package io.ralraro.linter.model

enum class LintSeverity {
    error,
    warn,
    off;

    fun serializedName(): String = when (this) {
        error -> "error"
        warn -> "warning"
        off -> "off"
    }
}
