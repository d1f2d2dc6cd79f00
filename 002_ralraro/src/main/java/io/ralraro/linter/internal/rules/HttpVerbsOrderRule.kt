/*
 * Reports an operation whose HTTP method keys appear out of order. check reads an optional "order"
 * list and falls back to httpVerbs when it is absent. For each operation it takes the method keys
 * in document order from getOperationVerbs and drops any key not in the order list. It then
 * compares the order index of each adjacent pair.
 */
package io.ralraro.linter.internal.rules

import io.ralraro.linter.internal.core.LintContext
import io.ralraro.linter.internal.core.Rule
import io.ralraro.linter.internal.core.RuleScope
import io.ralraro.linter.internal.core.RuleTarget
import io.ralraro.linter.internal.core.StrictnessLevel
import io.ralraro.linter.internal.checks.OperationRef
import io.ralraro.linter.internal.model.LintSeverity
import io.ralraro.linter.internal.model.RuleConfig
import io.ralraro.linter.internal.model.RuleMaturityLevel
import io.ralraro.linter.internal.model.SourceLocation

class HttpVerbsOrderRule : Rule {
    override val ruleId: String = "path-http-verbs-order"
    override val maturity: RuleMaturityLevel = RuleMaturityLevel.gold
    override val scope: RuleScope = RuleScope.OPERATIONS
    override val target: RuleTarget = RuleTarget.R

    private val httpVerbs = listOf("get", "head", "post", "put", "patch", "delete", "options", "query", "trace")

    override fun defaultConfig(level: StrictnessLevel): RuleConfig {
        return when (level) {
            // The rule is off at the three lowest levels, a warning at STRICT and an error at
            // COMPLETE.
            StrictnessLevel.STARTER, StrictnessLevel.LENIENT, StrictnessLevel.RECOMMENDED -> RuleConfig.SeverityOnly(LintSeverity.off)
            StrictnessLevel.STRICT -> RuleConfig.SeverityOnly(LintSeverity.warn)
            StrictnessLevel.COMPLETE -> RuleConfig.SeverityOnly(LintSeverity.error)
        }
    }

    override fun check(context: LintContext, config: RuleConfig) {
        val detailedConfig = config as? RuleConfig.Detailed
        // A missing "order" option, or one that is not a list, falls back to the built-in order.
        val order = (detailedConfig?.options?.get("order") as? List<String>) ?: httpVerbs
        context.document.operations.forEach { operation ->
            val verbs = getOperationVerbs(context, operation)
                .filter { it in order }

            // Only neighbours are compared. For keys post, get, put the pair (post, get) reports
            // at the get key and (get, put) passes, so each inversion reports the later verb.
            verbs.zipWithNext().forEach { (prev, current) ->
                if (order.indexOf(current) < order.indexOf(prev)) {
                    report(
                        context,
                        ruleId,
                        config,
                        "Operation http verbs must be ordered.",
                        SourceLocation(operation.location.source, "${operation.location.pointer}/$current")
                    )
                }
            }
        }
    }

    private fun getOperationVerbs(context: LintContext, operation: OperationRef): List<String> {
        // An operation whose node cannot be found yields no verbs and so gives no reports.
        val node = context.document.nodeAt(operation.location) ?: return emptyList()

        // Keys are lowercased, so GET and get count alike. Non-method keys such as parameters or
        // summary are dropped.
        return node.properties()
            .map { it.key.lowercase() }
            .filter { it in httpVerbs || it == "query" }
    }
}
