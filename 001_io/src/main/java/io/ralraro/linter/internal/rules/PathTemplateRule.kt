/*
 * Checks, during an AST walk, that path template placeholders and path parameters match each
 * other. PathParameterVisitor pushes path item and operation keys on enter and pops them on leave,
 * so the stack tops always name the path and operation being visited. Each `in: path` parameter is
 * checked against the placeholders of the current path. It is then recorded at path level if no
 * operation is open, or under the path and operation pair otherwise. When an operation is left,
 * placeholders missing from both records are reported, so parameters must be visited before that
 * leave event.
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

abstract class PathTemplateRule(override val ruleId: String) : SpecRule {
    override val maturity: RuleMaturityLevel = RuleMaturityLevel.baseline
    override val category: SpecSection = SpecSection.OPERATIONS
    override val scope: RuleGroup = RuleGroup.R

    /**
     * The two weights swap with the rule id: "path-parameters-defined" gets 70 and 80, and any
     * other id gets 80 and 70.
     */
    override val defaultWeight: Int = if (ruleId == "path-parameters-defined") 70 else 80
    override val alternateWeight: Int = if (ruleId == "path-parameters-defined") 80 else 70
    /**
     * Captures placeholder names made of letters, digits, '_', '.' and '-'. For
     * "/users/{id}/items/{item-id}" the names are id and item-id. A placeholder holding any other
     * character, such as a space, is not matched at all.
     */
    private val templateRegex = Regex("""\{([a-zA-Z0-9_.-]+)}""")
    override fun configFor(level: LintLevel): RuleConfig =
        when (level) {
            LintLevel.STARTER -> RuleConfig.SeverityOnly(LintSeverity.warn)
            LintLevel.LENIENT,
            LintLevel.RECOMMENDED,
            LintLevel.STRICT,
            LintLevel.COMPLETE -> RuleConfig.SeverityOnly(LintSeverity.error)
        }


    override fun newVisitor(
        context: LintContext,
        config: RuleConfig,
    ): OpenApiAstVisitor {
        return PathParameterVisitor(context = context, rule = this, config = config)
    }

    class PathParameterVisitor(
        private val context: LintContext,
        private val rule: PathTemplateRule,
        private val config: RuleConfig,
    ) : OpenApiAstVisitor {
        private val pathStack = ArrayDeque<String>()
        private val operationStack = ArrayDeque<String>()
        /**
         * Keys are the raw path text, paired with the operation key for operation-level
         * parameters. Linked collections keep the order in which names were declared.
         */
        private val pathParamsByPath = linkedMapOf<String, MutableSet<String>>()
        private val pathParamsByOperation = linkedMapOf<Pair<String, String>, MutableSet<String>>()

        override fun enter(visitContext: OpenApiAstVisitContext) {
            when (visitContext.kind) {
                // A missing key becomes "", so pushes and pops stay paired.
                AstNodeKind.PATH_ITEM -> pathStack.addLast(visitContext.key.orEmpty())
                AstNodeKind.OPERATION -> operationStack.addLast(visitContext.key.orEmpty())
                AstNodeKind.PARAMETER -> checkPathParameter(visitContext)
                else -> Unit
            }
        }

        override fun leave(visitContext: OpenApiAstVisitContext) {
            when (visitContext.kind) {
                AstNodeKind.PATH_ITEM -> if (pathStack.isNotEmpty()) pathStack.removeLast()
                AstNodeKind.OPERATION -> {
                    // The report runs before the pop because it reads the operation key from the
                    // top of the stack.
                    reportMissingOperationParams(visitContext)
                    if (operationStack.isNotEmpty()) operationStack.removeLast()
                }
                else -> Unit
            }
        }

        private fun checkPathParameter(visitContext: OpenApiAstVisitContext) {
            // Non-object nodes, non-path parameters, and blank or missing names are ignored.
            if (!visitContext.node.isObject) return
            if (visitContext.node.get("in")?.asText() != "path") return
            val paramName = visitContext.node.get("name")?.asText()?.takeIf { it.isNotBlank() } ?: return
            val path = currentPath()
            val templateParams = extractTemplateParams(path).toSet()
            // For example, parameter userId on path "/users/{id}" is reported at its name field.
            if (paramName !in templateParams) {
                RuleReporter.report(
                    context = context,
                    ruleId = rule.ruleId,
                    config = config,
                    message = "Path parameter `$paramName` is not used in the path `$path`.",
                    location = visitContext.location.child("name"),
                    referencedFrom = visitContext.refSite,
                )
            }
            // A parameter seen outside any operation is treated as shared by all operations of the
            // path.
            if (operationStack.isEmpty()) {
                pathParamsByPath.getOrPut(path) { linkedSetOf() }.add(paramName)
            } else {
                pathParamsByOperation.getOrPut(path to operationStack.last()) { linkedSetOf() }.add(paramName)
            }
        }

        private fun reportMissingOperationParams(visitContext: OpenApiAstVisitContext) {
            val path = currentPath()
            val operation = operationStack.lastOrNull() ?: return
            val templateParams = extractTemplateParams(path)
            // A path with no placeholders needs no path parameters, so nothing is reported.
            if (templateParams.isEmpty()) return
            val pathLevelParams = pathParamsByPath[path].orEmpty()
            val operationLevelParams = pathParamsByOperation[path to operation].orEmpty()
            // For "/orders/{orderId}/items/{itemId}", with orderId declared at path level and
            // nothing on the operation, only itemId is reported, at the operation's parameters
            // node.
            templateParams
                .filter { it !in pathLevelParams && it !in operationLevelParams }
                .forEach { template ->
                    RuleReporter.report(
                        context = context,
                        ruleId = rule.ruleId,
                        config = config,
                        message = "The operation does not define the path parameter `{$template}` expected by path `$path`.",
                        location = visitContext.location.child("parameters"),
                        referencedFrom = visitContext.referencedFrom,
                    )
                }
        }

        /**
         * This is "" when no path item is open, which yields no template names.
         */
        private fun currentPath(): String = pathStack.lastOrNull().orEmpty()

        private fun extractTemplateParams(path: String): List<String> =
            rule.templateRegex.findAll(path).map { it.groupValues[1] }.toList()
    }
}
