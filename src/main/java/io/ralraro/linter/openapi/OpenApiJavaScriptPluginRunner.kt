/*
 * Runs the enabled JavaScript OpenAPI plugins on a parsed document through the bridge, and turns
 * each reported problem into a lint problem ordered by its index in the response. A transformed
 * tree returned by the bridge replaces the document only when a preprocessor or decorator is
 * enabled for the document's version and alias.
 */
package io.ralraro.linter.openapi

import io.ralraro.linter.config.ResolvedLintConfig
import io.ralraro.linter.plugin.JavaScriptPluginBridge
import io.swagger.v3.core.util.Json
import io.swagger.v3.core.util.Yaml
import io.swagger.v3.oas.models.OpenAPI

object OpenApiJavaScriptPluginRunner {
    fun applyOpenApiPlugins(
        document: OpenApiDocument,
        config: ResolvedLintConfig,
        alias: String?,
    ): OpenApiPluginRunResult {
        val preprocessorIds = config.enabledOpenApiPluginPreprocessorIds(document.version, alias)
        val decoratorIds = config.enabledOpenApiPluginDecoratorIds(document.version, alias)
        val response = JavaScriptPluginBridge.lintOpenApiPlugins(document, config, alias)
        val problems =
            response.problems.mapIndexed { index, problem ->
                problem.toLintProblem(
                    config = config,
                    version = document.version,
                    alias = alias,
                    index = index,
                )
            }

        // The plugin output only replaces the document when a preprocessor or decorator is enabled
        val finalDocument = response.openApi?.let { json ->
            if (
                preprocessorIds.isEmpty() && decoratorIds.isEmpty()
            ) {
                return@let null
            }
            val openApi = Json.mapper().convertValue(json, OpenAPI::class.java)
            // The text is regenerated from the converted model as YAML, so the copy's raw text,
            // raw map and raw tree all describe the plugin output rather than the original source
            // formatting.
            val rawText = Yaml.pretty(openApi)
            document.copy(
                openApi = openApi,
                rawText = rawText,
                rawTree = json,
                rawNode = OpenApiRawTree.parseNode(rawText),
            )
        } ?: document
        return OpenApiPluginRunResult(
            document = finalDocument,
            problems = problems,
        )
    }
}
