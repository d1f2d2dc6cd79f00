/*
 * Lists the eight report output formats, named in lowercase, with github_actions using an
 * underscore.
 */
package io.ralraro.linter.model

enum class OutputFormat {
    json,
    stylish,
    codeframe,
    summary,
    checkstyle,
    codeclimate,
    markdown,
    github_actions;
}
