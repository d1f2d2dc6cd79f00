/*
 * Reports response mime types that are not in the configured allowedValues. For OAS2 documents it
 * checks the "produces" arrays on the document and on each operation. For other versions it checks
 * the key of each media-type node whose pointer marks it as response content. Matching is exact
 * and case-sensitive.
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

class ResponseMimeTypeRule : OpenApiAstRule {
    override val id: String = "response-mime-type"
    override fun visitor(
        context: LintContext,
        config: RuleConfig,
    ): OpenApiAstVisitor {
        // A missing or non-list allowedValues returns a visitor that reports nothing, which turns
        // the rule off.
        val allowedValues = (config.options["allowedValues"] as? List<*>)?.map { it.toString() }?.toSet() ?: return object : OpenApiAstVisitor { }

        // For OAS 2, create a visitor that checks produces instead of content keys
        if (context.openApi.document.version == OpenApiVersion.OAS2) {
            // This return means the content-key visitor below is used only for documents that are
            // not OAS2.
            return object : OpenApiAstVisitor {
                override fun enter(visitContext: OpenApiAstVisitContext) {
                    when (visitContext.kind) {
                        OpenApiAstNodeKind.DOCUMENT -> checkProducesMimeTypes(visitContext, "produces", allowedValues, context, config)
                        OpenApiAstNodeKind.OPERATION -> checkProducesMimeTypes(visitContext, "produces", allowedValues, context, config)
                        else -> { /* ignore */ }
                    }
                }
            }
        }

        return object : OpenApiAstVisitor {
            override fun enter(visitContext: OpenApiAstVisitContext) {
                if (visitContext.kind != OpenApiAstNodeKind.MEDIA_TYPE) {
                    return
                }
                if (!isResponseContentPointer(visitContext.location.pointer)) {
                    return
                }

                // The node key is the mime type itself, for example "application/json". A node
                // without a key is ignored.
                val mimeType = visitContext.key ?: return
                if (!allowedValues.contains(mimeType)) {
                    context.collateFailure(
                        id,
                        config,
                        "Mime type \"$mimeType\" is not allowed",
                        visitContext.location,
                    )
                }
            }
        }
    }

    private fun checkProducesMimeTypes(
        visitContext: OpenApiAstVisitContext,
        fieldName: String,
        allowedValues: Set<String>,
        context: LintContext,
        config: RuleConfig,
    ) {
        // Returns quietly unless the node is an object whose fieldName entry is an array. Entries
        // that are not text are skipped.
        val producesNode = visitContext.node.takeIf { it.isObject }?.get(fieldName) ?: return
        if (!producesNode.isArray) return

        producesNode.forEachIndexed { index, mimeTypeNode ->
            if (!mimeTypeNode.isTextual) return@forEachIndexed
            val mimeType = mimeTypeNode.asText() ?: return@forEachIndexed
            if (!allowedValues.contains(mimeType)) {
                // The location adds the field name and array index to the node's pointer, so the
                // second entry reports at ".../produces/1".
                context.collateFailure(
                    id,
                    config,
                    "Mime type \"$mimeType\" is not allowed",
                    visitContext.location.child(fieldName).child(index),
                )
            }
        }
    }

    /**
     * A request body counts only inside webhooks, x-webhooks or callbacks, and a response counts
     * only outside them. For example, "#/webhooks/ping/post/requestBody/content/..." returns true,
     * while ".../callbacks/cb/.../responses/200/content/..." returns false. A pointer that cannot
     * be normalized returns false.
     */
    private fun isResponseContentPointer(pointer: String?): Boolean {
        val normalizedPointer = SourceLocation.normalizePointer(pointer) ?: return false
        val inWebhookOrCallback = normalizedPointer.startsWith("#/webhooks/") || normalizedPointer.startsWith("#/x-webhooks/") || normalizedPointer.contains("/callbacks/")
        return when {
            // The requestBody test comes first, so a pointer with both segments is decided by the
            // callback rule for request bodies.
            normalizedPointer.contains("/requestBody/content/") -> inWebhookOrCallback
            normalizedPointer.contains("/responses/") && normalizedPointer.contains("/content/") -> !inWebhookOrCallback
            else -> false
        }
    }
}
