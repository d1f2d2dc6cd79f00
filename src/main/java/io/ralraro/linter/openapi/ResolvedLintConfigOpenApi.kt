/*
 * Selects the plugin rule, preprocessor and decorator ids that are enabled for an OpenAPI version
 * and an optional alias. An id counts as enabled when its resolved settings give any severity
 * except off.
 */
package io.ralraro.linter.openapi

import io.ralraro.linter.config.OpenApiVersion
import io.ralraro.linter.config.ResolvedLintConfig
import io.ralraro.linter.model.LintSeverity

fun ResolvedLintConfig.enabledOpenApiPluginRuleIds(version: OpenApiVersion, alias: String? = null): Set<String> {
    // Filtering into a LinkedHashSet keeps the plugin order and drops repeated ids, so an empty
    // result means no plugin rule is enabled.
    return plugins.openApiRuleIds(version)
        .filterTo(LinkedHashSet()) { id -> ruleSettings(id, version, alias).severity != LintSeverity.off }
}

fun ResolvedLintConfig.enabledOpenApiPluginPreprocessorIds(version: OpenApiVersion, alias: String? = null): Set<String> {
    return plugins.openApiPreprocessorIds(version)
        .filterTo(LinkedHashSet()) { id -> preprocessorSettings(id, version, alias).severity != LintSeverity.off }
}

fun ResolvedLintConfig.enabledOpenApiPluginDecoratorIds(version: OpenApiVersion, alias: String? = null): Set<String> {
    return plugins.openApiDecoratorIds(version)
        .filterTo(LinkedHashSet()) { id -> decoratorSettings(id, version, alias).severity != LintSeverity.off }
}
