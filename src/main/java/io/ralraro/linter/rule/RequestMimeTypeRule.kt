/*
 * Checks request media types against the allowedValues option and picks a visitor by OpenAPI
 * version. For Swagger 2 documents it reads the consumes arrays on the document and on each
 * operation. For other versions it checks each media-type node whose pointer lies on request
 * content. Every disallowed value produces its own failure.
 */
package io.ralraro.linter.rule

import io.ralraro.linter.config.OpenApiVersion
import io.ralraro.linter.engine.LintContext
import io.ralraro.linter.model.RuleConfig
import io.ralraro.linter.model.SourceLocation
import io.ralraro.linter.openapi.OpenApiAstNodeKind
import io.ralraro.linter.openapi.OpenApiAstRule
import io.ralraro.linter.openapi.OpenApiAstVisitContext
import io.ralraro.linter.openapi.OpenApiAstVisitor

class RequestMimeTypeRule : OpenApiAstRule {
    override val id: String = "request-mime-type"

    override fun visitor(context: LintContext, config: RuleConfig): OpenApiAstVisitor {
        // Without an allowedValues list, the returned visitor overrides nothing and so never calls
        // collateFailure.
        val allowedList = config.options["allowedValues"] as? List<*> ?: return object : OpenApiAstVisitor {}
        // Each entry is converted to a string, so non-string values are compared by their string
        // form.
        val allowedMimeTypes = allowedList.map { it.toString() }.toSet()
        val version = context.openApi.document.version

        if (version == OpenApiVersion.OAS2) {
            return createConsumesVisitor(context, config, allowedMimeTypes)
        }

        return object : OpenApiAstVisitor {
            override fun enter(contextNode: OpenApiAstVisitContext) {
                if (contextNode.kind != OpenApiAstNodeKind.MEDIA_TYPE) return
                if (!isRequestContentPointer(contextNode.location.pointer)) return
                // The media-type key is taken as the mime string, e.g. application/json; a node
                // without a key is skipped.
                val mimeType = contextNode.key ?: return
                if (mimeType !in allowedMimeTypes) {
                    context.collateFailure(id, config, "Mime type \"$mimeType\" is not allowed", contextNode.location)
                }
            }
        }
    }

    private fun createConsumesVisitor(
        context: LintContext,
        config: RuleConfig,
        allowedMimeTypes: Set<String>
    ): OpenApiAstVisitor {
        return object : OpenApiAstVisitor {
            override fun enter(contextNode: OpenApiAstVisitContext) {
                when (contextNode.kind) {
                    OpenApiAstNodeKind.DOCUMENT -> checkMimeTypeList(
                        contextNode, "consumes", allowedMimeTypes, context, config
                    )
                    OpenApiAstNodeKind.OPERATION -> checkMimeTypeList(
                        contextNode, "consumes", allowedMimeTypes, context, config
                    )
                    else -> {}
                }
            }
        }
    }

    private fun checkMimeTypeList(
        contextNode: OpenApiAstVisitContext,
        fieldName: String,
        allowedMimeTypes: Set<String>,
        context: LintContext,
        config: RuleConfig
    ) {
        if (!contextNode.node.isObject) return
        // A node that lacks the field, or whose field is not an array, yields no failures.
        val array = contextNode.node.get(fieldName) ?: return
        if (!array.isArray) return
        // Non-text entries are skipped. Each failing entry is located by appending the field name
        // and its array index to the node's pointer.
        array.forEachIndexed { index, item ->
            if (!item.isTextual) return@forEachIndexed
            val mimeType = item.asText() ?: return@forEachIndexed
            if (mimeType !in allowedMimeTypes) {
                context.collateFailure(
                    id, config,
                    "Mime type \"$mimeType\" is not allowed",
                    contextNode.location.child(fieldName).child(index)
                )
            }
        }
    }

    // In webhooks and callbacks the roles are reversed, so their responses carry what the API receives.
    private fun isRequestContentPointer(pointer: String?): Boolean {
        // A pointer that cannot be normalized is treated as not being request content.
        val canonical = SourceLocation.normalizePointer(pointer) ?: return false
        val insideWebhookOrCallback = canonical.startsWith("#/webhooks/") || canonical.startsWith("#/x-webhooks/") ||
            canonical.contains("/callbacks/")

        // Parameter content always counts as request content. Request bodies count outside
        // webhooks and callbacks, and responses count only inside them. For example,
        // "#/paths/~1pets/post/requestBody/content/text~1plain" is true, while the same
        // requestBody path under "#/webhooks/" is false.
        if (canonical.contains("/parameters/") && canonical.contains("/content/")) return true
        if (canonical.contains("/requestBody/content/")) return !insideWebhookOrCallback
        if (canonical.contains("/responses/") && canonical.contains("/content/")) return insideWebhookOrCallback
        return false
    }
}
