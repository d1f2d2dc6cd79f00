/*
 * Lets a rule hand a visitor to the shared AST walk instead of evaluating directly, so evaluate
 * does nothing, and leavePriority defaults to visitorPriority.
 */
package io.ralraro.linter.openapi

import io.ralraro.linter.engine.LintContext
import io.ralraro.linter.engine.Rule
import io.ralraro.linter.model.RuleConfig

interface OpenApiAstRule : Rule {
    val visitorPriority: Int
        get() = 0

    val leavePriority: Int
        get() = visitorPriority

    fun visitor(context: LintContext, config: RuleConfig): OpenApiAstVisitor

    override fun evaluate(context: LintContext, config: RuleConfig) = Unit
}
