/*
 * Checks path parameters in both directions while an OpenAPI tree is walked. Each declared `in:
 * path` parameter must appear in its path template, and each placeholder in the template must be
 * declared by the path item or by the operation. Two stacks follow the current path item and
 * operation through paired enter and leave calls. Two maps collect the declared names until the
 * operation is left and checked. Every failure is collated into the LintContext under the rule's
 * id.
 */
package io.ralraro.linter.rule

import io.ralraro.linter.engine.LintContext
import io.ralraro.linter.model.RuleConfig
import io.ralraro.linter.openapi.OpenApiAstNodeKind
import io.ralraro.linter.openapi.OpenApiAstVisitContext
import io.ralraro.linter.openapi.OpenApiAstVisitor

/**
 * Records where path parameters are declared at the path-item level vs the
 * operation level. On leaving each operation, compares path `{...}` segments
 * against the combined declared set.
 */
class PathParametersVisitor(
    private val context: LintContext,
    private val rule: AbstractPathParametersDefinedRule,
    private val config: RuleConfig,
) : OpenApiAstVisitor {
    /**
     * These stacks are pushed on enter and popped on leave, so the top of each is the path or
     * operation being walked. An empty operation stack means a parameter belongs to the path item.
     */
    private val pathKeys = ArrayDeque<String>()
    private val operationKeys = ArrayDeque<String>()

    /** path → set of declared path parameter names at path-item level */
    private val pathLevelParams = mutableMapOf<String, MutableSet<String>>()

    /** (path to operation key) → set of declared path parameter names */
    private val operationParams = mutableMapOf<Pair<String, String>, MutableSet<String>>()

    override fun enter(node: OpenApiAstVisitContext) {
        when (node.kind) {
            OpenApiAstNodeKind.PATH_ITEM -> pathKeys.addLast(node.key.orEmpty())
            OpenApiAstNodeKind.OPERATION -> operationKeys.addLast(node.key.orEmpty())
            OpenApiAstNodeKind.PARAMETER -> recordPathParameter(node)
            else -> {}
        }
    }

    override fun leave(node: OpenApiAstVisitContext) {
        when (node.kind) {
            OpenApiAstNodeKind.OPERATION -> {
                // The check runs before the pop so that the operation key is still on the stack
                // for the map lookup.
                checkOperationParameters(node)
                if (operationKeys.isNotEmpty()) operationKeys.removeLast()
            }
            OpenApiAstNodeKind.PATH_ITEM -> {
                if (pathKeys.isNotEmpty()) pathKeys.removeLast()
            }
            else -> {}
        }
    }

    /**
     * Non-object nodes, non-path parameters and missing or blank names are ignored. A name that
     * does not appear in the template is reported at its `name` field but is still recorded as
     * declared.
     */
    private fun recordPathParameter(node: OpenApiAstVisitContext) {
        if (!node.node.isObject) return
        val inNode = node.node.get("in")
        if (inNode?.asText() != "path") return

        val nameNode = node.node.get("name") ?: return
        val name = nameNode.asText() ?: return
        if (name.isBlank()) return

        val path = currentPath()

        // Check if parameter name is used in path
        val expectedParams = extractPathParams(path)
        if (name !in expectedParams) {
            context.collateFailure(
                rule.id,
                config,
                "Path parameter `$name` is not used in the path `$path`.",
                location = node.location.child("name"),
                from = node.refSite,
            )
        }

        if (operationKeys.isEmpty()) {
            pathLevelParams.getOrPut(path) { mutableSetOf() }.add(name)
        } else {
            operationParams.getOrPut(path to operationKeys.last()) { mutableSetOf() }.add(name)
        }
    }

    /**
     * Example: for `/pets/{petId}/toys/{toyId}` with `petId` declared on the path item and nothing
     * on the operation, the union is {petId}, so one failure for `toyId` is reported at the
     * operation's `parameters`. Path-level names count only if they were recorded before the
     * operation is left.
     */
    private fun checkOperationParameters(node: OpenApiAstVisitContext) {
        val path = currentPath()
        val operationKey = operationKeys.lastOrNull() ?: return
        val pathParams = extractPathParams(path)
        if (pathParams.isEmpty()) return

        val pathLevel = pathLevelParams[path].orEmpty()
        val opLevel = operationParams[path to operationKey].orEmpty()
        val declared = pathLevel + opLevel

        for (param in pathParams) {
            if (param !in declared) {
                context.collateFailure(
                    rule.id,
                    config,
                    "The operation does not define the path parameter `{$param}` expected by path `$path`.",
                    location = node.location.child("parameters"),
                    from = node.referencedFrom,
                )
            }
        }
    }

    /**
     * Returns an empty string when no path item is being walked.
     */
    private fun currentPath(): String = pathKeys.lastOrNull().orEmpty()

    /**
     * Takes capture group 1 of each regex match, keeping duplicates and template order.
     */
    private fun extractPathParams(path: String): List<String> =
        pathParameterRegex.findAll(path).map { it.groupValues[1] }.toList()
}
