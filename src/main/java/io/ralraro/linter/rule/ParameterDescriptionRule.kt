/*
 * Reports parameter objects whose description is absent, or is a blank string, with a different
 * message for each case. Parameters outside the root document's #/components/parameters/ section
 * are reported as soon as they are entered. Parameters inside that section are queued and reported
 * when the DOCUMENT node is left. Parameter nodes that contain a $ref are skipped. Every failure
 * carries the context's referencedFrom value along with its location.
 */
package io.ralraro.linter.rule

import io.ralraro.linter.engine.LintContext
import io.ralraro.linter.model.RuleConfig
import io.ralraro.linter.openapi.OpenApiAstNodeKind
import io.ralraro.linter.openapi.OpenApiAstRule
import io.ralraro.linter.openapi.OpenApiAstVisitContext
import io.ralraro.linter.openapi.OpenApiAstVisitor

class ParameterDescriptionRule : OpenApiAstRule {
    override val id: String = "parameter-description"

    override fun visitor(context: LintContext, config: RuleConfig): OpenApiAstVisitor {
        return object : OpenApiAstVisitor {
            /**
             * Failing component parameters, kept in visit order until the document is left.
             */
            private val componentParameters = mutableListOf<OpenApiAstVisitContext>()

            override fun enter(contextNode: OpenApiAstVisitContext) {
                if (contextNode.kind != OpenApiAstNodeKind.PARAMETER || !contextNode.node.isObject) {
                    return
                }
                if (contextNode.node.has("\$ref")) {
                    return
                }
                val descriptionNode = contextNode.node.get("description")
                // A description that is present but not text, such as a number, counts as valid;
                // for example, description: "  " fails as blank, while description: 5 passes.
                val invalid = descriptionNode == null ||
                    (descriptionNode.isTextual && descriptionNode.asText().isNullOrBlank())
                if (!invalid) {
                    return
                }
                // Component parameters are reported once the whole document has been visited
                if (isComponentParameter(contextNode)) {
                    componentParameters.add(contextNode)
                } else {
                    // missing is true only when the field is absent; otherwise the description is
                    // a blank string.
                    reportDescriptionFailure(contextNode, missing = descriptionNode == null)
                }
            }

            override fun leave(contextNode: OpenApiAstVisitContext) {
                if (contextNode.kind != OpenApiAstNodeKind.DOCUMENT) {
                    return
                }
                componentParameters.forEach { componentContext ->
                    reportDescriptionFailure(
                        contextNode = componentContext,
                        missing = componentContext.node.get("description") == null
                    )
                }
            }

            private fun reportDescriptionFailure(
                contextNode: OpenApiAstVisitContext,
                missing: Boolean
            ) {
                if (missing) {
                    context.collateFailure(
                        ruleId = id,
                        ruleConfig = config,
                        defaultMessage = "Parameter object description must be present.",
                        location = contextNode.location,
                        from = contextNode.referencedFrom
                    )
                    return
                }

                context.collateFailure(
                    ruleId = id,
                    ruleConfig = config,
                    defaultMessage = "Parameter object description must be non-empty string.",
                    location = contextNode.location,
                    from = contextNode.referencedFrom
                )
            }

            private fun isComponentParameter(contextNode: OpenApiAstVisitContext): Boolean {
                // Both conditions must hold: the source is the root document, and the pointer is
                // under components/parameters; a null pointer yields false through the == true
                // comparison. Component parameters in other sources are therefore reported
                // immediately.
                return contextNode.location.source.absoluteRef == context.openApi.document.source &&
                    contextNode.location.pointer?.startsWith("#/components/parameters/") == true
            }
        }
    }
}
