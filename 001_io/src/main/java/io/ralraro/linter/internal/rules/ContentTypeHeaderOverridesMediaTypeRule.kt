/*
 * Reports request and response media types that disagree with a Content-Type header pinned to a
 * single value. lint runs checkRequestBody and then checkResponses on every operation JsonWalker
 * yields. Each check collects the media-type keys under content, takes the first Content-Type
 * header and asks JsonWalker.allowedValues which values its schema permits. When exactly one value
 * is permitted, each media type that differs from it is reported. Request findings point at the
 * header parameter, and response findings point at the header entry in that response.
 */
package io.ralraro.linter.internal.rules

import com.fasterxml.jackson.databind.JsonNode
import io.ralraro.linter.internal.JsonWalker
import io.ralraro.linter.internal.RawOperationEntry
import io.ralraro.linter.internal.api.LintContext
import io.ralraro.linter.internal.api.LintLevel
import io.ralraro.linter.internal.api.LintRule
import io.ralraro.linter.internal.api.RuleGroup
import io.ralraro.linter.internal.api.SpecSection
import io.ralraro.linter.internal.model.LintSeverity
import io.ralraro.linter.internal.model.RuleConfig
import io.ralraro.linter.internal.model.RuleMaturityLevel
import io.ralraro.linter.internal.model.SourceLocation

class ContentTypeHeaderOverridesMediaTypeRule : LintRule {
    override val ruleId: String = "content-type-header-overrides-media-type"
    override val maturity: RuleMaturityLevel = RuleMaturityLevel.platinum
    override val category: SpecSection = SpecSection.OPERATIONS
    override val scope: RuleGroup = RuleGroup.Ralraro

    override fun configFor(level: LintLevel): RuleConfig = when (level) {
        LintLevel.STARTER -> RuleConfig.SeverityOnly(LintSeverity.off)
        LintLevel.LENIENT -> RuleConfig.SeverityOnly(LintSeverity.warn)
        LintLevel.RECOMMENDED -> RuleConfig.SeverityOnly(LintSeverity.warn)
        LintLevel.STRICT -> RuleConfig.SeverityOnly(LintSeverity.warn)
        LintLevel.COMPLETE -> RuleConfig.SeverityOnly(LintSeverity.error)
    }

    override fun lint(context: LintContext, config: RuleConfig) {
        val root = context.document.rootNode ?: return
        JsonWalker.operations(root).forEach { operation ->
            checkRequestBody(context, config, root, operation)
            checkResponses(context, config, operation)
        }
    }

    private fun checkRequestBody(
        context: LintContext,
        config: RuleConfig,
        docRoot: JsonNode,
        operation: RawOperationEntry
    ) {
        // The keys of requestBody.content are the media types. A missing or non-object content
        // gives an empty list, which ends the check just below.
        val inlineTypes = operation.operation.path("requestBody").path("content").let { c ->
            if (c.isObject) c.fieldNames().asSequence().toList() else emptyList()
        }
        if (inlineTypes.isEmpty()) {
            return
        }
        // Only the first header parameter whose name matches content-type, ignoring case, is used.
        // If there is none, the request body is not checked.
        val contentTypeHeader = JsonWalker.parameters(docRoot, operation)
            .firstOrNull { parameter ->
                parameter.parameter.path("in").asText(null) == "header" && parameter.parameter.path("name").asText("").equals("content-type", ignoreCase = true)
            } ?: return
        // A null result from allowedValues ends the check, so a header whose schema yields no
        // value set is never compared.
        val allowedValues = allowedHeaderValues(contentTypeHeader.parameter) ?: return
        // Only a header whose schema allows exactly one value acts as an override
        val headerMediaType = allowedValues.singleOrNull() ?: return
        // The comparison is exact and case-sensitive. With content keys application/json and
        // application/xml and a header allowing only application/json, one finding is made, for
        // application/xml, located at the header parameter.
        inlineTypes.filter { ct -> ct != headerMediaType }.forEach { contentType ->
            RuleReporter.report(
                context = context,
                ruleId = ruleId,
                config = config,
                message = "Media type \"$contentType\" does not match the respective Content-Type header. Using the Content-Type header as an override",
                location = SourceLocation(context.specFile.source.fileName, JsonWalker.toPointer(contentTypeHeader.path))
            )
        }
    }

    private fun checkResponses(context: LintContext, config: RuleConfig, operation: RawOperationEntry) {
        val responses = operation.operation.path("responses").takeIf { JsonWalker.isObjectNode(it) } ?: return
        responses.properties().forEach { (statusCode, response) ->
            if (!JsonWalker.isObjectNode(response)) {
                return@forEach
            }
            // Media types are collected the same way as for the request body, once per response. A
            // response without any content media types is skipped.
            val inlineTypes = response.path("content").let { c -> if (c.isObject) c.fieldNames().asSequence().toList() else emptyList() }
            if (inlineTypes.isEmpty()) {
                return@forEach
            }
            val headers = response.path("headers")
            if (!JsonWalker.isObjectNode(headers)) {
                return@forEach
            }
            // Response headers are a map keyed by name, so the first key equal to content-type,
            // ignoring case, is taken. Any later spelling of the same header is ignored.
            val contentTypeHeader = headers.properties().firstOrNull { (headerName, _) -> headerName.equals("content-type", ignoreCase = true) } ?: return@forEach
            // This is null unless the header schema allows exactly one value, which matches the
            // singleOrNull rule used for request headers.
            val headerMediaType = singleAllowedHeaderValue(contentTypeHeader.value) ?: return@forEach
            inlineTypes.filter { ct -> ct != headerMediaType }.forEach { contentType ->
                RuleReporter.report(
                    context = context,
                    ruleId = ruleId,
                    config = config,
                    message = "Media type \"$contentType\" does not match the respective Content-Type header. Using the Content-Type header as an override",
                    location = SourceLocation(
                        context.specFile.source.fileName,
                        JsonWalker.toPointer(operation.path + listOf("responses", statusCode, "headers", contentTypeHeader.key))
                    )
                )
            }
        }
    }

    private fun allowedHeaderValues(parameterNode: JsonNode): Set<String>? = JsonWalker.allowedValues(parameterNode.path("schema"))

    /**
     * takeIf on size 1 followed by firstOrNull gives the same result as singleOrNull on the set.
     */
    private fun singleAllowedHeaderValue(headerNode: JsonNode): String? = JsonWalker.allowedValues(headerNode.path("schema"))?.takeIf { it.size == 1 }?.firstOrNull()
}
