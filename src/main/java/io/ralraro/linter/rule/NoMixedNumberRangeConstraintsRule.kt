/*
 * Flags schemas that set both a bound and its exclusive counterpart. Each maximum pair and each
 * minimum pair is tested on its own, so one schema can produce two failures.
 */
package io.ralraro.linter.rule

import io.ralraro.linter.engine.LintContext
import io.ralraro.linter.engine.Rule
import io.ralraro.linter.model.RuleConfig
import io.ralraro.linter.openapi.OpenApiSchemaSupport

internal class NoMixedNumberRangeConstraintsRule : Rule {
    override val id: String =
        "no-mixed-number-range-constraints"

    override fun evaluate(
        context: LintContext,
        config: RuleConfig,
    ) {
        OpenApiSchemaSupport.schemaEntries(context.openApi).forEach { entry ->
            if (entry.schema.maximum is Number && entry.schema.exclusiveMaximumValue is Number) {
                context.collateFailure(
                    ruleId = id,
                    ruleConfig = config,
                    defaultMessage = "Schema should not have both `maximum` and `exclusiveMaximum`. Use one or the other.",
                    location = entry.location.copy(pointer = entry.location.pointer + "/exclusiveMaximum")
                )
            }

            // This is the same test for the lower bound. For example, minimum 0 with
            // exclusiveMinimum 0 reports a failure at exclusiveMinimum.
            if (entry.schema.minimum is Number && entry.schema.exclusiveMinimumValue is Number) {
                context.collateFailure(
                    ruleId = id,
                    ruleConfig = config,
                    defaultMessage = "Schema should not have both `minimum` and `exclusiveMinimum`. Use one or the other.",
                    location = entry.location.copy(pointer = entry.location.pointer + "/exclusiveMinimum")
                )
            }
        }
    }
}
