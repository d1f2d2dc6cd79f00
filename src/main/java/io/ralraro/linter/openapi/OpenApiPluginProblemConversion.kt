/*
 * Converts one plugin-reported problem into a lint problem located at the plugin's source path and
 * pointer. The rule's configured severity for this version and alias is passed to severityOr, and
 * phaseOrder 1 with the caller's index keeps plugin problems in response order.
 */
package io.ralraro.linter.openapi

import io.ralraro.linter.config.OpenApiVersion
import io.ralraro.linter.config.ResolvedLintConfig
import io.ralraro.linter.model.LintProblem
import io.ralraro.linter.model.SourceLocation
import io.ralraro.linter.plugin.OpenApiPluginProblem

internal fun OpenApiPluginProblem.toLintProblem(
    config: ResolvedLintConfig,
    version: OpenApiVersion,
    alias: String?,
    index: Int,
) = LintProblem(
    ruleId = ruleId,
    severity = severityOr(config.ruleSettings(ruleId, version, alias).severity),
    message = message,
    location = listOf(
        SourceLocation(
            source = source,
            pointer = pointer,
        ),
    ),
    suggest = suggest,
    reference = reference,
    phaseOrder = 1,
    emissionOrder = index,
)
