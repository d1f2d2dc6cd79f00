/*
 * Lists the two report formats, json and html, as lowercase constants.
 */
package io.ralraro.linter.internal.model

enum class OutputFormat {
    json,
    html,
}
