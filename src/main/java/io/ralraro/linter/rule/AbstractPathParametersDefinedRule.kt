/*
 * Lints OpenAPI path templates against declared path parameters while the AST is walked. The
 * visitor keeps stacks of the enclosing path-item and operation keys. On each path parameter it
 * reports names absent from the current template and records the name under the path item or under
 * the current operation. When an operation is left, it reports every template placeholder that
 * neither level declared. Only parameters recorded before that operation is left are counted.
 */
package io.ralraro.linter.rule

import io.ralraro.linter.engine.LintContext
import io.ralraro.linter.model.RuleConfig
import io.ralraro.linter.openapi.OpenApiAstNodeKind
import io.ralraro.linter.openapi.OpenApiAstRule
import io.ralraro.linter.openapi.OpenApiAstVisitContext
import io.ralraro.linter.openapi.OpenApiAstVisitor

/**
 * Captures placeholder names, e.g. `/users/{userId}/items/{item.id}` yields `userId` and
 * `item.id`; names with other characters are not matched.
 */
internal val pathParameterRegex = Regex("\\{([a-zA-Z0-9_.-]+)\\}")

abstract class AbstractPathParametersDefinedRule(
    private val ruleName: String
) : OpenApiAstRule {
    override val id: String = ruleName
    // The rule named `path-parameters-defined` gets 70 for visiting and 80 for leaving; every
    // other name gets the reverse.
    override val visitorPriority: Int = if (ruleName == "path-parameters-defined") 70 else 80
    override val leavePriority: Int = if (ruleName == "path-parameters-defined") 80 else 70

    override fun visitor(context: LintContext, config: RuleConfig): OpenApiAstVisitor {
        return object : OpenApiAstVisitor {
            /**
             * Stacks that mirror nesting; the last element is the innermost path item or operation
             * being walked.
             */
            private val pathKeys = ArrayDeque<String>()
            private val operationKeys = ArrayDeque<String>()
            /**
             * Path-item-level parameter names keyed by path template, while the map below keys
             * operation-level names by path template and operation key.
             */
            private val pathParameterNames = mutableMapOf<String, MutableSet<String>>()
            private val operationParameterNames = mutableMapOf<Pair<String, String>, MutableSet<String>>()

            override fun enter(node: OpenApiAstVisitContext) {
                when (node.kind) {
                    // A null key still pushes an empty string, so the pop in `leave` stays paired
                    // with this push.
                    OpenApiAstNodeKind.PATH_ITEM -> pathKeys.addLast(node.key.orEmpty())
                    OpenApiAstNodeKind.OPERATION -> operationKeys.addLast(node.key.orEmpty())
                    OpenApiAstNodeKind.PARAMETER -> recordPathParameter(node)
                    else -> Unit
                }
            }

            override fun leave(node: OpenApiAstVisitContext) {
                when (node.kind) {
                    // Guarded pops keep an unbalanced `leave` from throwing on an empty deque.
                    OpenApiAstNodeKind.PATH_ITEM -> if (pathKeys.isNotEmpty()) pathKeys.removeLast()
                    OpenApiAstNodeKind.OPERATION -> {
                        // Must run before the pop so `operationKeys.last()` still names the
                        // operation being left.
                        reportMissingOperationParameters(node)
                        if (operationKeys.isNotEmpty()) {
                            operationKeys.removeLast()
                        }
                    }
                    else -> Unit
                }
            }

            private fun recordPathParameter(visitContext: OpenApiAstVisitContext) {
                if (!visitContext.node.isObject) {
                    return
                }
                // Only objects whose `in` is exactly `path` count; query, header and `$ref`-only
                // nodes return here.
                if (visitContext.node["in"]?.asText() != "path") {
                    return
                }

                val name = visitContext.node["name"]?.asText()
                if (name.isNullOrBlank()) {
                    return
                }

                val currentPath = currentPath()
                // For path `/users/{id}` a parameter named `userId` is reported here but is still
                // recorded below.
                if (!extractPathParameters(currentPath).contains(name)) {
                    context.collateFailure(
                        ruleId = id,
                        ruleConfig = config,
                        defaultMessage = "Path parameter `$name` is not used in the path `$currentPath`.",
                        location = visitContext.location.child("name"),
                        from = visitContext.refSite
                    )
                }

                // Parameters outside an operation belong to the path item itself
                if (operationKeys.isEmpty()) {
                    pathParameterNames.getOrPut(currentPath) { mutableSetOf() }.add(name)
                } else {
                    operationParameterNames.getOrPut(currentPath to operationKeys.last()) { mutableSetOf() }.add(name)
                }
            }

            private fun reportMissingOperationParameters(visitContext: OpenApiAstVisitContext) {
                val path = currentPath()
                // Reached outside any operation, this returns without reporting.
                val operation = operationKeys.lastOrNull() ?: return
                val pathParameters = extractPathParameters(path)
                // Paths without placeholders need no declared parameters.
                if (pathParameters.isEmpty()) {
                    return
                }

                // A placeholder is satisfied by a declaration at either level, so a path-level
                // `id` covers every operation under that path.
                val definedInPath = pathParameterNames[path].orEmpty()
                val definedInOperation = operationParameterNames[path to operation].orEmpty()

                pathParameters
                    .filterNot { it in definedInPath || it in definedInOperation }
                    .forEach { parameter ->
                        context.collateFailure(
                            ruleId = id,
                            ruleConfig = config,
                            defaultMessage = "The operation does not define the path parameter `{$parameter}` expected by path `$path`.",
                            location = visitContext.location.child("parameters"),
                            from = visitContext.referencedFrom
                        )
                    }
            }

            private fun currentPath(): String {
                return pathKeys.lastOrNull().orEmpty()
            }

            private fun extractPathParameters(path: String): List<String> {
                // Keeps duplicates and template order, so a repeated placeholder can be reported
                // more than once.
                return pathParameterRegex.findAll(path).map { it.groupValues[1] }.toList()
            }
        }
    }
}
