/*
 * For each server entry, compares the `{name}` placeholders in the URL with the names declared in
 * that server's variables. Placeholders with no declaration are reported at the url field.
 * Declared variables that the URL never uses are reported at the variable's own location.
 */
package io.ralraro.linter.rule

import io.ralraro.linter.engine.LintContext
import io.ralraro.linter.engine.Rule
import io.ralraro.linter.model.RuleConfig
import kotlin.text.MatchResult

class NoUndefinedServerVariableRule : Rule {
    override val id: String = "no-undefined-server-variable"

    // Matches `{name}` placeholders in a server URL
    private val urlPlaceholderRegex = """\{([^}]+)}""".toRegex()
    
    override fun evaluate(context: LintContext, config: RuleConfig) {
        context.openApiServices.astServerEntries().forEach { server ->
            val url = server.url.orEmpty()
            // Collecting into a set means a placeholder used twice, as in `{v}/{v}`, is reported
            // at most once. An empty `{}` never matches.
            val usedVariables = urlPlaceholderRegex.findAll(url)
                .map { extractVariableName(it) }
                .toSet()
            val definedVariables = server.variables.map { it.name }.toSet()
            
            for (variable in usedVariables.filterNot { it in definedVariables }) {
                context.collateFailure(
                    id, config,
                    "The `$variable` variable is not defined in the `variables` objects.",
                    server.location.child("url"),
                )
            }

            for (variable in definedVariables.filterNot { it in usedVariables }) {
                // first cannot fail, because every name in definedVariables came from
                // server.variables. If two declarations share a name, the first one receives the
                // report.
                val srcVariable = server.variables.first { it.name == variable }
                context.collateFailure(
                    id, config,
                    "The `$variable` variable is not used in the server's `url` field.",
                    srcVariable.location
                )
            }
        }
    }

    private fun extractVariableName(result: MatchResult): String {
        // Group 1 is the text between the braces, so `{port}` gives `port`.
        return result.groupValues[1]
    }
}
