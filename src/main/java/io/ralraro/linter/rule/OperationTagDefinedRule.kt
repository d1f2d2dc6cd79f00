/*
 * Checks that every operation lists at least one tag and that each listed tag is declared in the
 * top-level tags array. The visitor records declared tag names when the TAGS node is entered. It
 * queues each operation's non-blank tags together with that operation's context. The queued tags
 * are compared only when the DOCUMENT node is left, because an operation can be visited before the
 * top-level tags. Operations whose tags field is missing, not an array or empty are reported
 * immediately and queue nothing.
 */
package io.ralraro.linter.rule

import io.ralraro.linter.engine.LintContext
import io.ralraro.linter.model.RuleConfig
import io.ralraro.linter.openapi.OpenApiAstNodeKind
import io.ralraro.linter.openapi.OpenApiAstRule
import io.ralraro.linter.openapi.OpenApiAstVisitContext
import io.ralraro.linter.openapi.OpenApiAstVisitor

class OperationTagDefinedRule : OpenApiAstRule {
    override val id: String = "operation-tag-defined"
    override val visitorPriority: Int = 40

    override fun visitor(context: LintContext, config: RuleConfig): OpenApiAstVisitor {
        return object : OpenApiAstVisitor {
            /**
             * Only membership is tested, so duplicate declarations collapse into one entry.
             */
            private val declaredTags = linkedSetOf<String>()
            /**
             * Holds one entry per tag, paired with the operation context whose location the
             * failure uses, so an operation with two undeclared tags yields two failures.
             */
            private val operationTags = mutableListOf<Pair<String, OpenApiAstVisitContext>>()

            override fun enter(contextNode: OpenApiAstVisitContext) {
                when (contextNode.kind) {
                    OpenApiAstNodeKind.TAGS -> collectDeclaredTags(contextNode)
                    OpenApiAstNodeKind.OPERATION -> collectOperationTags(contextNode)
                    else -> Unit
                }
            }

            override fun leave(contextNode: OpenApiAstVisitContext) {
                // Leaving the DOCUMENT node is the point where every declared tag has been
                // collected, so the comparison runs only here.
                if (contextNode.kind != OpenApiAstNodeKind.DOCUMENT) {
                    return
                }
                operationTags.forEach { (tag, tagContext) ->
                    if (tag !in declaredTags) {
                        context.collateFailure(
                            ruleId = id,
                            ruleConfig = config,
                            defaultMessage = "Operation tag '$tag' must be declared in the top-level tags list.",
                            location = tagContext.location
                        )
                    }
                }
            }

            private fun collectDeclaredTags(contextNode: OpenApiAstVisitContext) {
                // If the tags node is not an array, nothing is declared, and every queued
                // operation tag is then reported as undeclared.
                if (!contextNode.node.isArray) {
                    return
                }
                contextNode.node.forEach { tagNode ->
                    val name = tagNode.get("name")?.asText()
                    // Entries with no name field, or a blank one, declare nothing.
                    if (!name.isNullOrBlank()) {
                        declaredTags.add(name)
                    }
                }
            }

            private fun collectOperationTags(contextNode: OpenApiAstVisitContext) {
                if (!contextNode.node.isObject) {
                    return
                }
                val tags = contextNode.node.get("tags")
                // For example, "tags: []" is reported here at the operation's location and
                // returns, so the later undeclared-tag check never sees it.
                if (tags == null || !tags.isArray || tags.size() == 0) {
                    context.collateFailure(
                        ruleId = id,
                        ruleConfig = config,
                        defaultMessage = "Operation tags should be defined",
                        location = contextNode.location
                    )
                    return
                }
                tags.forEach { tagNode ->
                    val tag = tagNode.asText()
                    // Blank tag values are dropped silently: they are neither queued nor reported.
                    if (tag.isNotBlank()) {
                        operationTags.add(tag to contextNode)
                    }
                }
            }
        }
    }
}
