/*
 * Private helpers for security lint rules over an OpenAPI or Swagger document held in LintContext.
 * They read JSON nodes through context.document and decide whether operations are secured, whether
 * responses declare schemas or rate-limit headers, and whether OAuth requirements list scopes.
 * Each problem goes to ViolationReporter.report with a rule name, config and location. Security is
 * resolved by looking at the operation's own `security` key first and falling back to the root
 * one. Schemes are gathered from both `components.securitySchemes` and `securityDefinitions`.
 */
package io.ralraro.linter.internal.rules

import com.fasterxml.jackson.databind.JsonNode
import io.ralraro.linter.internal.context.LintContext
import io.ralraro.linter.internal.model.RuleConfig
import io.ralraro.linter.internal.model.SourceLocation
import java.net.URI

private fun findNode(context: LintContext, location: SourceLocation): JsonNode? {
    // The location returned by document.resolve is tried first. The raw location is the fallback
    // when the resolved one has no node.
    val resolved = context.document.resolve(location)
    return context.document.nodeAt(resolved) ?: context.document.nodeAt(location)
}

private fun validateResponse(
    context: LintContext,
    config: RuleConfig,
    location: SourceLocation,
    code: String,
    ruleName: String,
) {
    // For code "401" this builds responses/401 under the operation.
    val responseLocation = location.child("responses").child(code)
    val responseNode = findNode(context, responseLocation)
    // A missing or non-object response is reported against the `responses` parent, and the schema
    // check is skipped. That way one missing response yields one violation, not two.
    if (responseNode == null || !responseNode.isObject) {
        ViolationReporter.report(
            context = context,
            ruleName = ruleName,
            config = config,
            message = "Operations should define `$code` response.",
            location = location.child("responses"),
        )
        return
    }

    if (!hasSchema(responseNode)) {
        ViolationReporter.report(
            context = context,
            ruleName = ruleName,
            config = config,
            message = "Operations should define schema for `$code` response.",
            location = responseLocation,
        )
    }
}

private fun checkSecurity(
    context: LintContext,
    config: RuleConfig,
    ruleName: String,
    methods: Set<String>,
    message: String,
) {
    // Root security is evaluated once, before the loop. It is reused for every operation that has
    // no `security` key of its own.
    val rootSecurity = context.document.rootNode?.get("security")
    val rootHasSecurity = isNonEmptyArray(rootSecurity)
    context.document.operations
        .filter { it.method.lowercase() in methods }
        .forEach { operation ->
            val operationNode = context.document.nodeAt(operation.location) ?: return@forEach
            val operationSecurity = operationNode.get("security")
            // Operation-level security overrides the document-level default
            val hasSecurity =
                if (operationSecurity != null) {
                    // An explicit `security: []` counts as unsecured, even when the root declares
                    // security.
                    isNonEmptyArray(operationSecurity)
                } else {
                    rootHasSecurity
                }
            if (!hasSecurity) {
                ViolationReporter.report(
                    context = context,
                    ruleName = ruleName,
                    config = config,
                    message = message,
                    location = operation.location.child("security"),
                )
            }
        }
}

private fun checkOAuthScopes(
    node: JsonNode?,
    location: SourceLocation,
    oauthSchemes: Set<String>,
    context: LintContext,
    config: RuleConfig,
) {
    // A missing or non-array requirement list produces no violations.
    if (node == null || !node.isArray) return

    node.forEachIndexed { index, entry ->
        if (!entry.isObject) return@forEachIndexed
        entry.properties().forEach { (name, scopesNode) ->
            if (name in oauthSchemes && (!scopesNode.isArray || scopesNode.none())) {
                ViolationReporter.report(
                    context = context,
                    ruleName = "require-oauth-scopes",
                    config = config,
                    message =
                        "OAuth2 and OpenID Connect " +
                            "security requirements should declare at least one scope.",
                    location = location.child(index.toString()).child(name),
                )
            }
        }
    }
}

private fun hasSchema(responseNode: JsonNode): Boolean {
    // A `schema` directly on the response is accepted first. Otherwise any single media type under
    // `content` with an object schema is enough.
    if (responseNode.path("schema").isObject) return true
    val content = responseNode.path("content")
    if (!content.isObject) return false
    return content.properties().any { (_, mediaNode) ->
        mediaNode.path("schema").isObject
    }
}

private fun hasHeader(node: JsonNode, name: String): Boolean {
    val headers = node.path("headers")
    // Names match case-insensitively, so `X-Request-Id` matches `x-request-id`.
    return headers.isObject &&
        headers.fieldNames().asSequence().any { it.equals(name, ignoreCase = true) }
}

// True when every header of at least one known rate-limit header set is present
private fun hasRateLimit(node: JsonNode): Boolean {
    val headers = node.path("headers")
    val names =
        if (headers.isObject) {
            // Names are lowercased so the set checks below ignore case.
            headers.fieldNames().asSequence().map { it.lowercase() }.toSet()
        } else {
            emptySet()
        }
    if (names.isEmpty()) return false

    val openApiHeaders = setOf("x-ratelimit-limit")
    val draftHeaders = setOf("x-rate-limit-limit")
    val intermediateHeaders = setOf("ratelimit-limit", "ratelimit-reset")
    val shorthandHeaders = setOf("ratelimit")

    // RateLimit-Limit together with RateLimit-Reset matches the intermediate set. RateLimit-Limit
    // alone matches none.
    return openApiHeaders.all { it in names } ||
        draftHeaders.all { it in names } ||
        intermediateHeaders.all { it in names } ||
        shorthandHeaders.all { it in names }
}

private fun isExpectedStatus(status: Int): Boolean =
    status in 200..299 || status in 400..499

private fun isSecured(context: LintContext, location: SourceLocation): Boolean {
    val operationNode = context.document.nodeAt(location)
    val operationSecurity = operationNode?.get("security")
    // At each level, an empty array or an array of only empty objects returns false at once. A
    // non-array value, or one without named entries, falls through to the next level.
    if (operationSecurity != null) {
        if (isEmptySecurity(operationSecurity)) return false
        if (hasSecurityEntries(operationSecurity)) return true
    }

    val rootSecurity = context.document.rootNode?.get("security")
    if (rootSecurity != null) {
        if (isEmptySecurity(rootSecurity)) return false
        if (hasSecurityEntries(rootSecurity)) return true
    }

    // No usable `security` at either level means unsecured.
    return false
}

private fun isEmptySecurity(node: JsonNode): Boolean {
    // A non-array is neither empty nor secured, so isSecured treats it as absent.
    if (!node.isArray) return false
    if (node.isEmpty) return true
    return node.all { it.isObject && it.size() == 0 }
}

private fun hasSecurityEntries(node: JsonNode): Boolean {
    if (!node.isArray) return false
    // One named entry is enough, so `[{}, {api_key: []}]` counts as secured.
    return node.any { it.isObject && it.fieldNames().asSequence().any() }
}

private fun isNonEmptyArray(node: JsonNode?): Boolean =
    node != null && node.isArray && !node.isEmpty

private fun isSecureUrl(value: String): Boolean =
    runCatching { URI(value).scheme.equals("https", ignoreCase = true) }.getOrElse { false }

private fun listSecuritySchemes(context: LintContext): List<Triple<String, JsonNode, SourceLocation>> {
    val rootNode = context.document.rootNode ?: return emptyList()
    val result = mutableListOf<Triple<String, JsonNode, SourceLocation>>()

    // Each scheme is paired with its container path, not the path of its own entry.
    val schemes = rootNode.path("components").path("securitySchemes")
    if (schemes.isObject) {
        schemes.properties().forEach { (name, schemeNode) ->
            result.add(
                Triple(
                    name,
                    schemeNode,
                    SourceLocation(context.specification.source.path, "#/components/securitySchemes"),
                ),
            )
        }
    }

    // Both sections are read, so a document with both yields the schemes from each, in that order.
    val definitions = rootNode.path("securityDefinitions")
    if (definitions.isObject) {
        definitions.properties().forEach { (name, schemeNode) ->
            result.add(
                Triple(
                    name,
                    schemeNode,
                    SourceLocation(context.specification.source.path, "#/securityDefinitions"),
                ),
            )
        }
    }

    return result
}

private fun isIdField(name: String): Boolean =
    name == "id" ||
        name.endsWith("_id") ||
        name.endsWith("-id") ||
        (name.endsWith("Id") && name.length > 2)

private fun hasType(node: JsonNode, type: String): Boolean {
    val typeNode = node.get("type") ?: return false
    // `type` may be a string or an array such as ["string", "null"]. Either form matches only
    // exact text.
    return when {
        typeNode.isTextual -> typeNode.asText() == type
        typeNode.isArray -> typeNode.any { it.isTextual && it.asText() == type }
        else -> false
    }
}
