/*
 * Reports each path item whose HTTP operation keys appear out of a configured verb order. The
 * order comes from the "order" option of a detailed config, or else from the default verb list.
 * collectVerbs reads the operation keys of one path node in document order, and check compares
 * each neighbouring pair of them.
 */
package io.ralraro.linter.internal.rules

import io.ralraro.linter.internal.api.LintContext
import io.ralraro.linter.internal.api.LintLevel
import io.ralraro.linter.internal.api.LintRule
import io.ralraro.linter.internal.api.RuleGroup
import io.ralraro.linter.internal.api.SpecSection
import io.ralraro.linter.internal.ast.PathEntry
import io.ralraro.linter.internal.model.LintSeverity
import io.ralraro.linter.internal.model.RuleConfig
import io.ralraro.linter.internal.model.RuleMaturityLevel
import io.ralraro.linter.internal.model.SourceLocation

class PathHttpVerbsOrderRule : LintRule {
    override val id: String = "path-http-verbs-order"
    override val maturity: RuleMaturityLevel = RuleMaturityLevel.gold
    override val category: SpecSection = SpecSection.OPERATIONS
    override val level: RuleGroup = RuleGroup.R

    /**
     * Default ranking, which also decides which keys collectVerbs treats as operations.
     */
    private val httpVerbs: List<String> = listOf("get", "head", "post", "put", "patch", "delete", "options", "query", "trace")

    /**
     * The rule is off for the three mildest levels, a warning under STRICT and an error under
     * COMPLETE.
     */
    override fun createConfig(lintLevel: LintLevel): RuleConfig =
        when (lintLevel) {
            LintLevel.STARTER -> RuleConfig.SeverityOnly(LintSeverity.off)
            LintLevel.LENIENT -> RuleConfig.SeverityOnly(LintSeverity.off)
            LintLevel.RECOMMENDED -> RuleConfig.SeverityOnly(LintSeverity.off)
            LintLevel.STRICT -> RuleConfig.SeverityOnly(LintSeverity.warn)
            LintLevel.COMPLETE -> RuleConfig.SeverityOnly(LintSeverity.error)
        }

    override fun check(context: LintContext, config: RuleConfig) {
        @Suppress("UNCHECKED_CAST")
        val order = (config as? RuleConfig.Detailed)?.options?.get("order") as? List<String> ?: httpVerbs
        for (path in context.ast.paths) {
            // Keeping only verbs present in the order means indexOf below never returns -1. Since
            // collectVerbs already filters by the default list, a custom order can only rank those
            // verbs.
            val verbs = collectVerbs(context, path).filter { verb -> verb in order }
            // Only neighbours are compared. For keys get, delete, post, the pair delete (5) then
            // post (2) fails, so one report points at post.
            for ((first, second) in verbs.zipWithNext()) {
                if (order.indexOf(second) < order.indexOf(first)) {
                    context.report(
                        ruleId = id,
                        config = config,
                        message = "Operation http verbs must be ordered.",
                        location = SourceLocation(path.location.source, path.location.pointer + "/" + second)
                    )
                }
            }
        }
    }

    private fun collectVerbs(context: LintContext, path: PathEntry): List<String> {
        // If the path's node can't be found, no verbs are collected and the path yields no
        // reports.
        val node = context.ast.nodeAt(path.location) ?: return emptyList()
        // Keys keep their document order and are lowercased, so "GET" ranks the same as "get".
        return node.properties().asSequence()
            .map { entry -> entry.key.lowercase() }
            .filter { verb -> verb in httpVerbs || verb == "query" }
            .toList()
    }
}
