/*
 * Reports each path that has a segment which is neither a template like {id} nor made only of
 * lowercase letters, digits, hyphens and dots. A path gets one failure however many of its
 * segments break the rule. For example, "/userProfiles/{id}" fails because of its capital P.
 */
package io.ralraro.linter.rule

import io.ralraro.linter.engine.LintContext
import io.ralraro.linter.engine.Rule
import io.ralraro.linter.model.RuleConfig

class PathsKebabCaseRule : Rule {
    override val id: String = "paths-kebab-case"

    override fun evaluate(context: LintContext, config: RuleConfig) {
        val templateSegment = Regex("^\\{.+}$")
        val kebabSegment = Regex("^[a-z0-9-.]+$")

        context.openApiServices.astPathEntries()
            .filter { entry ->
                val segments = entry.path.removePrefix("/").split("/").filter { it.isNotBlank() }
                segments.any { segment ->
                    !segment.matches(templateSegment) && !segment.matches(kebabSegment)
                }
            }
            .forEach { entry ->
                context.collateFailure(
                    ruleId = id,
                    ruleConfig = config,
                    defaultMessage = "`${entry.path}` does not use kebab-case.",
                    location = entry.location
                )
            }
    }
}
