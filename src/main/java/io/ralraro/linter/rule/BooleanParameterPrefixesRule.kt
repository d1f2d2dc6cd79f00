/*
 * Checks that boolean-typed parameter names begin with an allowed prefix. Prefixes come from the
 * `prefixes` option or default to `is` and `has`, and are built into one regex and one readable
 * list for the message. Component, path-level and operation parameters are scanned together, and
 * unnamed ones are skipped.
 */
package io.ralraro.linter.rule

import io.ralraro.linter.engine.LintContext
import io.ralraro.linter.engine.Rule
import io.ralraro.linter.model.RuleConfig
import io.ralraro.linter.model.SourceLocation

class BooleanParameterPrefixesRule : Rule {
    override val id: String = "boolean-parameter-prefixes"

    override fun evaluate(context: LintContext, config: RuleConfig) {
        val configuredPrefixes = ((config as? RuleConfig.Detailed)?.options?.get("prefixes") as? List<*>)?.mapNotNull { it?.toString() }.orEmpty()
        // Both a missing option and an empty list fall back to the defaults.
        val prefixes = configuredPrefixes.ifEmpty { listOf("is", "has") }
        // Prefixes are inserted unescaped; with the defaults `isActive` and `has_items` match,
        // while `isactive` and a bare `is` do not, since a capital, `-` or `_` must follow.
        val regex = Regex("^(${prefixes.joinToString("|")})[A-Z-_].*")
        // For `is`, `has`, `can` this yields "`is`, `has` or `can`".
        val formattedPrefixes = prefixes.joinWithLastSeparator(", ", " or ") { "`$it`" }

        (context.openApiServices.astComponentParameterEntries() + context.openApiServices.astPathEntries().flatMap { context.openApiServices.astPathLevelParameters(it.path) } + context.openApiServices.astOperationEntries().flatMap { it.parameters })
            .forEach { parameter ->
                val parameterName = parameter.name ?: return@forEach
                // Non-boolean parameters are never reported, whatever their name; the failure
                // points at the parameter's `name` field.
                if (parameter.isBooleanSchema && !regex.matches(parameterName)) {
                    context.collateFailure(
                        ruleId = id,
                        ruleConfig = config,
                        defaultMessage = "Boolean parameter `$parameterName` should have $formattedPrefixes prefix.",
                        location = SourceLocation(parameter.location.source, parameter.location.pointer + "/name")
                    )
                }
            }
    }

    // Joins the elements with [separator], using [lastSeparator] before the final element.
    private fun <T> List<T>.joinWithLastSeparator(
        separator: String,
        lastSeparator: String,
        transform: (T) -> CharSequence
    ): String {
        // Size 0 gives an empty string, 1 the lone element, 2 only the last separator, and larger
        // lists comma-join all but the final element.
        return when (size) {
            0 -> ""
            1 -> transform(first()).toString()
            2 -> "${transform(first())}$lastSeparator${transform(last())}"
            else -> dropLast(1).joinToString(separator) { transform(it).toString() } + lastSeparator + transform(last())
        }
    }
}
