/*
 * Flags array-typed parameters that lack either `style` or `explode`. It gathers component,
 * path-level and operation parameters into one list, optionally restricts them by an `in` option,
 * and reports each match at the parameter's location.
 */
package io.ralraro.linter.rule

import io.ralraro.linter.engine.LintContext
import io.ralraro.linter.engine.Rule
import io.ralraro.linter.model.RuleConfig

class ArrayParameterSerializationRule : Rule {
    override val id: String = "array-parameter-serialization"

    override fun evaluate(context: LintContext, config: RuleConfig) {
        // Null when the config is not detailed or `in` is absent or not a list, meaning every
        // location is checked; an empty list lets no parameter match.
        val inValues = ((config as? RuleConfig.Detailed)?.options?.get("in") as? List<*>)?.mapNotNull { it?.toString() }
        // A parameter reachable through more than one of these sources is checked once per source.
        context.openApiServices.astComponentParameterEntries()
            .plus(context.openApiServices.astPathEntries().flatMap { context.openApiServices.astPathLevelParameters(it.path) })
            .plus(context.openApiServices.astOperationEntries().flatMap { it.parameters })
            .filter { parameter ->
                parameter.isArraySchema &&
                    (inValues == null || parameter.`in` in inValues) &&
                    (parameter.style == null || parameter.explode == null)
            }
            .forEach { parameter ->
                context.collateFailure(
                    ruleId = id,
                    ruleConfig = config,
                    defaultMessage = "Parameter `${parameter.name}` should have `style` and `explode ` fields",
                    location = parameter.location
                )
            }
    }
}
