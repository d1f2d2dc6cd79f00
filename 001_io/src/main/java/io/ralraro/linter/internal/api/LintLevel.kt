/*
 * Declares five lint levels as constants; ordinal follows declaration order.
 */
package io.ralraro.linter.internal.api

enum class LintLevel {
    STARTER,
    LENIENT,
    RECOMMENDED,
    STRICT,
    COMPLETE,
}
