/*
 * Checks whether a Content-Type declared as a header disagrees with the media types an operation
 * lists. For the request body it compares the keys under requestBody content against the first
 * Content-Type header parameter. For each response it compares that response's content keys
 * against the first response header named Content-Type, ignoring case. A check applies only when
 * the header's schema yields exactly one known string, and every media type key that differs from
 * that string is reported. Comparison is exact string equality with no normalization, and failures
 * point at the header rather than the media type.
 */
package io.ralraro.linter.rule

import com.fasterxml.jackson.databind.JsonNode
import io.ralraro.linter.RawOperationEntry
import io.ralraro.linter.engine.LintContext
import io.ralraro.linter.engine.Rule
import io.ralraro.linter.isObject
import io.ralraro.linter.knownStringValues
import io.ralraro.linter.model.RuleConfig
import io.ralraro.linter.model.SourceLocation
import io.ralraro.linter.pointer
import io.ralraro.linter.rawOperationEntries
import io.ralraro.linter.rawOperationParameters

internal class RalraroContentTypeHeaderOverridesMediaTypeRule : Rule {
    override val id: String = "ralraro/content-type-header-overrides-media-type"

    override fun evaluate(context: LintContext, config: RuleConfig) {
        val rootNode = context.openApiServices.rawRoot() ?: return
        rawOperationEntries(rootNode).forEach { operation ->
            checkRequestBodyOverride(context, config, rootNode, operation)
            checkResponseHeaderOverride(context, config, operation)
        }
    }

    // Reports request media types that differ from a single-valued Content-Type header parameter.
    private fun checkRequestBodyOverride(
        context: LintContext,
        config: RuleConfig,
        rootNode: JsonNode,
        operation: RawOperationEntry,
    ) {
        // Missing requestBody or content nodes fall through to the isObject() check, which leaves
        // mediaTypes empty and ends the check.
        val requestContent = operation.operation.path("requestBody").path("content")
        val mediaTypes = if (requestContent.isObject()) requestContent.fieldNames().asSequence().toList() else emptyList()
        if (mediaTypes.isEmpty()) return

        // Only the first header parameter named content-type, ignoring case, is used for the
        // comparison.
        val contentTypeParameter = rawOperationParameters(rootNode, operation).firstOrNull { entry ->
            entry.parameter.path("in").asText(null) == "header" &&
                entry.parameter.path("name").asText("").equals("content-type", ignoreCase = true)
        } ?: return

        // A null result or more than one known value skips the check; for example, a schema enum
        // of ["application/json", "application/xml"] is not treated as an override.
        val overrideValues = contentTypeParameter.parameter.knownSchemaValues() ?: return
        if (overrideValues.size != 1) return
        val overrideValue = overrideValues.first()
        // For example, content keys application/json and application/xml with override application/json
        // give one failure for application/xml, located at the parameter's path.
        mediaTypes.forEach { mediaType ->
            if (mediaType == overrideValue) return@forEach
            context.collateFailureWithoutResolution(
                ruleId = id,
                ruleConfig = config,
                defaultMessage =
                    "Media type \"$mediaType\" does not match the respective Content-Type header. " +
                        "Using the Content-Type header as an override",
                location = SourceLocation(context.openApi.document.source, pointer(contentTypeParameter.path)),
            )
        }
    }

    // Reports response media types that differ from a single-valued Content-Type response header.
    private fun checkResponseHeaderOverride(
        context: LintContext,
        config: RuleConfig,
        operation: RawOperationEntry,
    ) {
        val responses = operation.operation.path("responses")
        if (!responses.isObject) return

        // Each status code is handled on its own, and responses that are not objects are skipped.
        responses.fields().forEach { (statusCode, response) ->
            if (!response.isObject) return@forEach
            val responseContent = response.path("content")
            val mediaTypes =
                if (responseContent.isObject()) {
                    responseContent.fieldNames().asSequence().toList()
                } else {
                    emptyList()
                }
            if (mediaTypes.isEmpty()) return@forEach

            val headers = response.path("headers")
            if (!headers.isObject) return@forEach
            // The header entry is kept as a pair so its original key spelling can go into the
            // failure pointer.
            val contentTypeHeader =
                headers
                    .fields()
                    .asSequence()
                    .firstOrNull { (name, _) ->
                        name.equals("content-type", ignoreCase = true)
                    } ?: return@forEach

            // Unlike the request side, this one call covers both the null case and the
            // single-value case.
            val overrideValue = contentTypeHeader.value.singleSchemaValue() ?: return@forEach
            mediaTypes.forEach { mediaType ->
                if (mediaType == overrideValue) return@forEach
                context.collateFailureWithoutResolution(
                    ruleId = id,
                    ruleConfig = config,
                    defaultMessage =
                        "Media type \"$mediaType\" does not match the respective Content-Type header. " +
                            "Using the Content-Type header as an override",
                    location =
                        SourceLocation(
                            context.openApi.document.source,
                            pointer(operation.path + listOf("responses", statusCode, "headers", contentTypeHeader.key)),
                        ),
                )
            }
        }
    }

    /**
     * Null whenever knownStringValues gives null for the "schema" child.
     */
    private fun JsonNode.knownSchemaValues(): Set<String>? = path("schema").knownStringValues()

    /**
     * Returns null when the schema has no known values or has more than one.
     */
    private fun JsonNode.singleSchemaValue(): String? {
        val values = path("schema").knownStringValues() ?: return null
        return values.takeIf { it.size == 1 }?.firstOrNull()
    }
}
