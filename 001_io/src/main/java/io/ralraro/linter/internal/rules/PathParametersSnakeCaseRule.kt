/*
 * Checks that path parameter names follow snake_case. It first gathers the parameters declared in:
 * path that are tied to a non-blank path. It then removes duplicates by their source reference and
 * JSON pointer, so a parameter shared by several operations is reported only once. Each remaining
 * name that fails the snake-case regex is reported at its name field.
 */
package io.ralraro.linter.internal.rules

import io.ralraro.linter.internal.api.LintContext
import io.ralraro.linter.internal.api.LintLevel
import io.ralraro.linter.internal.api.LintRule
import io.ralraro.linter.internal.api.RuleGroup
import io.ralraro.linter.internal.api.SpecSection
import io.ralraro.linter.internal.model.LintSeverity
import io.ralraro.linter.internal.model.RuleConfig
import io.ralraro.linter.internal.model.RuleMaturityLevel

class PathParametersSnakeCaseRule : LintRule {
    override val id: String = "path-parameters-snake-case"
    override val maturity: RuleMaturityLevel = RuleMaturityLevel.gold
    override val category: SpecSection = SpecSection.PARAMETERS
    override val level: RuleGroup = RuleGroup.C

    /**
     * The rule is off only under STARTER and is an error at every other level.
     */
    override fun createConfig(lintLevel: LintLevel): RuleConfig =
        when (lintLevel) {
            LintLevel.STARTER -> RuleConfig.SeverityOnly(LintSeverity.off)
            LintLevel.LENIENT -> RuleConfig.SeverityOnly(LintSeverity.error)
            LintLevel.RECOMMENDED -> RuleConfig.SeverityOnly(LintSeverity.error)
            LintLevel.STRICT -> RuleConfig.SeverityOnly(LintSeverity.error)
            LintLevel.COMPLETE -> RuleConfig.SeverityOnly(LintSeverity.error)
        }

    override fun check(context: LintContext, config: RuleConfig) {
        val pathParameters = context.openApi.parameters
            .filter { parameter -> parameter.path.isNotBlank() && parameter.parameter.`in` == "path" }
            .distinctBy { parameter -> "${parameter.location.source.absoluteRef}#${parameter.location.pointer}" }

        pathParameters
            .filterNot { parameter -> SchemaPointers.snakeCaseRegex.matches(parameter.parameter.name ?: "") }
            .forEach { parameter ->
                context.report(
                    ruleId = id,
                    config = config,
                    message = "Path parameter names should use snake_case.",
                    location = parameter.location.child("name"),
                    artifact = parameter.from
                )
            }
    }
}
