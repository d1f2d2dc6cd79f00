/*
 * Pairs the document after plugin processing with the lint problems the plugins reported.
 */
package io.ralraro.linter.openapi

import io.ralraro.linter.model.LintProblem

data class OpenApiPluginRunResult(
    val document: OpenApiDocument,
    val problems: List<LintProblem>,
)
