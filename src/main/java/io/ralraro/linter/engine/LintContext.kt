/*
 * Bundles what a lint pass needs: the resolved config, the OpenAPI view and services, and an
 * optional alias. It also holds a problem collator and an assertion registry, which default to
 * fresh instances.
 */
package io.ralraro.linter.engine

import io.ralraro.linter.config.ResolvedLintConfig
import io.ralraro.linter.openapi.OpenApiLintServices

data class LintContext(
    val config: ResolvedLintConfig,
    val openApi: OpenApiView,
    val openApiServices: OpenApiLintServices,
    val alias: String? = null,
    val problemCollator: ProblemCollator = ProblemCollator(),
    val assertionRegistry: AssertionFunctionRegistry = AssertionFunctionRegistry(),
)
