/*
 * Checks OpenAPI 3.2 parameter sets for misuse of in: querystring. For each path, evaluate checks
 * the path-level parameters alone, then the path-level list followed by each operation's own
 * parameters. checkQuerystringParameters reports every querystring parameter after the first. When
 * querystring and query parameters share a set, it also reports each parameter of both kinds. A
 * failure already reported for the same parameter location is not reported again.
 */
package io.ralraro.linter.rule

import io.ralraro.linter.config.OpenApiVersion
import io.ralraro.linter.engine.LintContext
import io.ralraro.linter.engine.Rule
import io.ralraro.linter.model.RuleConfig
import io.ralraro.linter.model.SourceLocation
import io.ralraro.linter.openapi.AstParameterEntryLite

class SpecQuerystringParametersRule : Rule {
    override val id: String = "spec-querystring-parameters"

    override fun evaluate(context: LintContext, config: RuleConfig) {
        if (context.openApi.document.version != OpenApiVersion.OAS3_2) return

        val reported = mutableSetOf<Pair<SourceLocation, String>>()
        for (pathEntry in context.openApiServices.astPathEntries()) {
            val pathLevel = context.openApiServices.astPathLevelParameters(pathEntry.path)
            checkQuerystringParameters(pathLevel, context, config, reported)

            // Each operation list repeats the path-level parameters; a path-level problem found
            // again there is skipped through reported, so it is reported once.
            for (operation in context.openApiServices.astOperationEntries().filter { it.path == pathEntry.path }) {
                checkQuerystringParameters(pathLevel + operation.parameters, context, config, reported)
            }
        }
    }

    private fun checkQuerystringParameters(
        parameters: List<AstParameterEntryLite>,
        context: LintContext,
        config: RuleConfig,
        reported: MutableSet<Pair<SourceLocation, String>>
    ) {
        // The in values are matched exactly and case-sensitively against querystring and query.
        val querystring = parameters.filter { it.`in` == "querystring" }
        val query = parameters.filter { it.`in` == "query" }

        if (querystring.size > 1) {
            // The first querystring parameter in list order is kept; three in one set give two
            // failures, at the second and third entries.
            querystring.drop(1).filter { reported.add(it.location to "once") }.forEach {
                context.collateFailure(
                    id,
                    config,
                    "Parameters with `in: querystring` should be defined only once per path/operation parameter set.",
                    it.location
                )
            }
        }

        // A mixed set reports every parameter of both kinds: two querystring and one query
        // parameter give three failures here, on top of the one duplicate failure above.
        if (querystring.isNotEmpty() && query.isNotEmpty()) {
            query.filter { reported.add(it.location to "query") }.forEach {
                context.collateFailure(
                    id,
                    config,
                    "Parameters with `in: query` cannot be used together with `in: querystring` in the same operation/path parameter set.",
                    it.location
                )
            }
            querystring.filter { reported.add(it.location to "querystring") }.forEach {
                context.collateFailure(
                    id,
                    config,
                    "Parameters with `in: querystring` cannot be used together with `in: query` in the same operation/path parameter set.",
                    it.location
                )
            }
        }
    }
}
