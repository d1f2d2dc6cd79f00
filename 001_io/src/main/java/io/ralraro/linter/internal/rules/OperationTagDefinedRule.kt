/*
 * Checks that each operation has at least one tag and that every tag it uses is declared in the
 * document's top-level tags list. The visitor keeps state while the walk runs: TAGS nodes add
 * names to `declaredTags`, and OPERATION nodes either report at once for absent or empty tags or
 * queue tag/operation pairs. The comparison is deferred until the DOCUMENT node is left, so
 * declarations reached after the operations still count. `createVisitor` builds a fresh visitor on
 * each call, so the collected state is not carried from one call to the next.
 */
package io.ralraro.linter.internal.rules

import io.ralraro.linter.internal.api.LintContext
import io.ralraro.linter.internal.api.LintLevel
import io.ralraro.linter.internal.api.RuleGroup
import io.ralraro.linter.internal.api.SpecSection
import io.ralraro.linter.internal.ast.AstNodeKind
import io.ralraro.linter.internal.ast.OpenApiAstVisitContext
import io.ralraro.linter.internal.ast.OpenApiAstVisitor
import io.ralraro.linter.internal.ast.SpecRule
import io.ralraro.linter.internal.model.LintSeverity
import io.ralraro.linter.internal.model.RuleConfig
import io.ralraro.linter.internal.model.RuleMaturityLevel

class OperationTagDefinedRule : SpecRule {
    override val ruleId: String = "operation-tag-defined"
    override val maturity: RuleMaturityLevel = RuleMaturityLevel.silver
    override val category: SpecSection = SpecSection.OPERATIONS
    override val level: RuleGroup = RuleGroup.R
    override val weight: Int = 40

    override fun getConfig(level: LintLevel): RuleConfig = when (level) {
        LintLevel.STARTER -> RuleConfig.SeverityOnly(LintSeverity.off)
        LintLevel.LENIENT -> RuleConfig.SeverityOnly(LintSeverity.warn)
        LintLevel.RECOMMENDED -> RuleConfig.SeverityOnly(LintSeverity.warn)
        LintLevel.STRICT -> RuleConfig.SeverityOnly(LintSeverity.warn)
        LintLevel.COMPLETE -> RuleConfig.SeverityOnly(LintSeverity.error)
    }

    override fun createVisitor(
        context: LintContext,
        config: RuleConfig
    ): OpenApiAstVisitor = OperationTagDefinedVisitor(context, config)

    private inner class OperationTagDefinedVisitor(
        private val lintContext: LintContext,
        private val config: RuleConfig
    ) : OpenApiAstVisitor {
        // A set, so a tag declared twice counts once; blank names are never added.
        private val declaredTags = mutableSetOf<String>()
        // A list, not a set: an undeclared "billing" tag used by both GET and POST is kept twice
        // and reported twice, each at its own operation.
        private val operationTags = mutableListOf<Pair<String, OpenApiAstVisitContext>>()

        override fun enter(context: OpenApiAstVisitContext) {
            when (context.kind) {
                AstNodeKind.TAGS -> collectDeclaredTag(context)
                AstNodeKind.OPERATION -> checkOperationTags(context)
                else -> {}
            }
        }

        // Once the whole document is visited, report operation tags missing from the top-level list.
        override fun leave(context: OpenApiAstVisitContext) {
            if (context.kind != AstNodeKind.DOCUMENT) return
            // Each report points at the operation's location rather than at the individual tag
            // element.
            operationTags.forEach { (tagName, ctx) ->
                if (!declaredTags.contains(tagName)) {
                    RuleReporter.report(
                        lintContext,
                        ruleId,
                        config,
                        "Operation tag '$tagName' must be declared in the top-level tags list.",
                        ctx.location
                    )
                }
            }
        }

        private fun collectDeclaredTag(context: OpenApiAstVisitContext) {
            // A TAGS node that is not an array contributes no names, so every operation tag would
            // then be reported as undeclared.
            if (!context.node.isArray) return
            // Entries with no `name` or a blank `name` are ignored.
            context.node.forEach { node ->
                node.get("name")?.asText()?.takeIf { it.isNotBlank() }?.also { declaredTags.add(it) }
            }
        }

        private fun checkOperationTags(context: OpenApiAstVisitContext) {
            if (!context.node.isObject) return
            val tags = context.node.get("tags")
            // An absent, non-array or empty `tags` is reported at the operation itself, and
            // nothing is queued for the later declaration check.
            if (tags == null || !tags.isArray || tags.size() == 0) {
                RuleReporter.report(lintContext, ruleId, config, "Operation tags should be defined", context.location)
                return
            }
            tags.forEach { tagNode ->
                val tagName = tagNode.asText()?.takeIf { it.isNotBlank() } ?: return@forEach
                operationTags.add(tagName to context)
            }
        }
    }
}
