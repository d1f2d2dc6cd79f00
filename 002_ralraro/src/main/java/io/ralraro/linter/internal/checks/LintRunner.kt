/*
 * Runs the JavaScript plugins over a spec and returns their problems together with the context for
 * further linting. That context carries the plugin's rewritten document only when ignore settings
 * exist for this spec path.
 */
package io.ralraro.linter.internal.checks

import io.ralraro.linter.internal.model.LintConfig
import io.ralraro.linter.internal.plugin.JavaScriptPluginBridge
import io.swagger.v3.core.util.Json
import io.swagger.v3.core.util.Yaml
import io.swagger.v3.oas.models.OpenAPI

internal object LintRunner {
    fun lint(
        context: LintContext,
        config: LintConfig,
    ): LintResultWithProblems {
        val ignoredErrors = IgnoredRules.ignoredErrors(config, context.specPath())
        val ignoredExclusions = IgnoredRules.ignoredExclusions(config, context.specPath())

        val pluginResponse = JavaScriptPluginBridge.lintOpenApiPlugins(context, config)
        // Each problem is passed its position in the plugin's list, and none are filtered here by
        // the ignore settings.
        val pluginProblems =
            pluginResponse.problems.mapIndexed { index, problem ->
                ProblemMapper.toProblem(problem, config, context.specPath(), index)
            }

        // The plugin-transformed document is only adopted when ignore settings apply
        val updatedContext =
            pluginResponse.openApi
                ?.takeIf { ignoredErrors.isNotEmpty() || ignoredExclusions.isNotEmpty() }
                ?.let { openApi ->
                    val api = Json.mapper().convertValue(openApi, OpenAPI::class.java)
                    // The YAML text and metadata are rebuilt from the converted model, while
                    // openApiMap keeps the plugin's own map.
                    val yaml = Yaml.pretty(api)
                    context.copy(
                        openApi = api,
                        rawOpenApi = yaml,
                        openApiMap = openApi,
                        metadata = DocumentMetadata.fromYaml(yaml),
                    )
                } ?: context

        return LintResultWithProblems(updatedContext, pluginProblems)
    }
}
