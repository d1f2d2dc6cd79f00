/*
 * Flags each response media type that none of the operation's declared Accept header values would
 * accept. evaluate walks the operation entries, and findAcceptValues reads the raw node of the
 * Accept header parameter and takes the finite strings of its schema. responseContentTypes gathers
 * the content keys of every response from the raw operation node, and mediaTypeMatches tests each
 * content type against each Accept value. An operation is skipped when it has no Accept parameter,
 * no extracted values or no response media types.
 */
package io.ralraro.linter.rule

import com.fasterxml.jackson.databind.JsonNode
import io.ralraro.linter.engine.LintContext
import io.ralraro.linter.engine.OperationEntry
import io.ralraro.linter.engine.Rule
import io.ralraro.linter.extractFiniteStrings
import io.ralraro.linter.model.RuleConfig
import io.ralraro.linter.operationParameters

internal class RalraroAcceptResponseContentTypeConflictRule : Rule {
    override val id: String = "ralraro/accept-response-content-type-conflict"

    override fun evaluate(
        context: LintContext,
        config: RuleConfig,
    ) {
        context.openApi.operationEntries().forEach { operation ->
            val acceptValues = findAcceptValues(context, operation) ?: return@forEach
            if (acceptValues.isEmpty()) return@forEach
            val responseContentTypes = responseContentTypes(context, operation)
            if (responseContentTypes.isEmpty()) return@forEach

            // Each collected content type is checked on its own, so an unmatched type listed under
            // both 200 and 400 yields two failures.
            responseContentTypes.forEach { contentType ->
                val matchesAccept = acceptValues.any { accept -> mediaTypeMatches(accept, contentType) }
                if (!matchesAccept) {
                    context.collateFailure(
                        ruleId = id,
                        ruleConfig = config,
                        defaultMessage =
                            "Accept header values ${acceptValues.joinToString(", ")} do not allow " +
                                "response Content-Type \"$contentType\"",
                        location = operation.location,
                    )
                }
            }
        }
    }

    private fun findAcceptValues(
        context: LintContext,
        operation: OperationEntry,
    ): Set<String>? {
        // Only the first header parameter whose name equals "accept" ignoring case is used, so
        // "Accept" and "ACCEPT" both match.
        val parameter =
            context
                .operationParameters(operation)
                .firstOrNull { entry ->
                    entry.parameter.`in` == "header" && entry.parameter.name.equals("accept", ignoreCase = true)
                } ?: return null
        // Reads the raw JSON at the parameter's location and extracts strings from its "schema"
        // child; the result is null when no raw node exists there.
        return parameter
            .let { context.openApiServices.rawNodeAt(it.location) }
            ?.let { extractFiniteStrings(it.path("schema")) }
    }

    private fun responseContentTypes(
        context: LintContext,
        operation: OperationEntry,
    ): List<String> {
        val operationNode = context.openApiServices.rawNodeAt(operation.location) ?: return emptyList()
        val responsesNode = operationNode.path("responses")
        if (!responsesNode.isObject) return emptyList()
        // Flattens the content keys of every status code in order, keeping duplicates; a response
        // without an object "content" adds nothing.
        return responsesNode.fields().asSequence().flatMap { (_, responseNode) ->
            val contentObject = responseNode.path("content").takeIf(JsonNode::isObject)
            contentObject?.fieldNames()?.asSequence().orEmpty()
        }.toList()
    }

    // Parameters after ';' are ignored; "*/*" and "type/*" act as wildcards.
    private fun mediaTypeMatches(
        acceptHeader: String,
        contentType: String,
    ): Boolean {
        // For example "Application/JSON; charset=utf-8" becomes "application/json", so parameters
        // and letter case never affect the comparison.
        val accept = acceptHeader.substringBefore(';').trim().lowercase()
        val content = contentType.substringBefore(';').trim().lowercase()

        val acceptParts = accept.split('/')
        val contentParts = content.split('/')
        // Values without exactly one '/' fall back to exact equality after normalizing, so a bare
        // "*" only matches "*".
        if (acceptParts.size != 2 || contentParts.size != 2) return accept == content

        val (acceptType, acceptSubtype) = acceptParts
        val (contentMainType, contentSubtype) = contentParts

        return accept == "*/*" ||
            content == accept ||
            (acceptSubtype == "*" && contentMainType == acceptType && contentSubtype.isNotBlank())
    }
}
