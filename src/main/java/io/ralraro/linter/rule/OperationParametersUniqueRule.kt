/*
 * Reports parameters that repeat the same name and in pair, checked separately for path-level
 * lists and for each operation's own list. evaluate walks path entries first, then operation
 * entries. Both checks share findDuplicateParameters and differ only in message and location.
 */
package io.ralraro.linter.rule

import io.ralraro.linter.engine.LintContext
import io.ralraro.linter.engine.Rule
import io.ralraro.linter.model.RuleConfig
import io.ralraro.linter.model.SourceLocation
import io.ralraro.linter.openapi.AstParameterEntryLite

class OperationParametersUniqueRule : Rule {
    override val id: String = "operation-parameters-unique"

    override fun evaluate(context: LintContext, config: RuleConfig) {
        // Path-level parameters are looked up by path, and failures point at the path entry
        // itself.
        context.openApiServices.astPathEntries().forEach { entry ->
            checkPathParameters(
                parameters = context.openApiServices.astPathLevelParameters(entry.path),
                location = entry.location,
                context = context,
                config = config
            )
        }

        // The operation's parameters are never merged with its path's, so an operation parameter
        // matching a path parameter is not reported.
        context.openApiServices.astOperationEntries().forEach { entry ->
            checkOperationParameters(
                parameters = entry.parameters,
                location = entry.location.child("parameters"),
                context = context,
                config = config
            )
        }
    }

    private fun checkPathParameters(
        parameters: List<AstParameterEntryLite>,
        location: SourceLocation,
        context: LintContext,
        config: RuleConfig
    ) {
        // This raises one failure per distinct repeated pair, however many times it repeats, all
        // at the same location.
        findDuplicateParameters(parameters).forEach { duplicate ->
            context.collateFailure(
                id,
                config,
                "Paths must have unique `name` + `in` parameters. Repeats of `in:${duplicate.`in`}` + `name:${duplicate.name}`.",
                location
            )
        }
    }

    private fun checkOperationParameters(
        parameters: List<AstParameterEntryLite>,
        location: SourceLocation,
        context: LintContext,
        config: RuleConfig
    ) {
        findDuplicateParameters(parameters).forEach { duplicate ->
            context.collateFailure(
                id,
                config,
                "Operations must have unique `name` + `in` parameters. Repeats of `in:${duplicate.`in`}` + `name:${duplicate.name}`.",
                location
            )
        }
    }

    /**
     * Entries missing name or in are ignored. Grouping relies on ParameterId data-class equality,
     * so matching is exact and case-sensitive. Example: (id, path), (id, query), (id, path) yield
     * only ParameterId(id, path).
     */
    private fun findDuplicateParameters(parameters: List<AstParameterEntryLite>): List<ParameterId> {
        return parameters
            .mapNotNull { entry ->
                val name = entry.name
                val inValue = entry.`in`
                if (name == null || inValue == null) null else ParameterId(name, inValue)
            }
            .groupBy { it }
            .filterValues { it.size > 1 }
            .keys
            .toList()
    }

    /**
     * Data-class equals and hashCode make this usable as the groupBy key.
     */
    private data class ParameterId(
        val name: String,
        val `in`: String
    )
}
