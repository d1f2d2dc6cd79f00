/*
 * Looks up responses in the spec's operations for the rules: the success response of the first GET
 * whose path ends with a given suffix, all 4xx and 5xx responses, and the schema of a response's
 * first media type. Each result is paired with a source location built by appending child segments
 * to the operation's location. The public functions delegate directly to the private finders.
 */
package io.ralraro.linter.internal.rules

import io.ralraro.linter.internal.api.ApiOperation
import io.ralraro.linter.internal.api.LintContext
import io.ralraro.linter.internal.model.SourceLocation
import io.swagger.v3.oas.models.PathItem
import io.swagger.v3.oas.models.responses.ApiResponse

internal object ResponseLookup {
    private fun findGetResponseForPath(
        context: LintContext,
        path: String,
    ): LocatedResponse? {
        val operation =
            context.spec.operations.firstOrNull {
                // Trailing slashes are trimmed before the suffix test, so "/api/health/" matches
                // "/health". Only the first match in operation order is used, even if later GETs
                // also match.
                it.method == PathItem.HttpMethod.GET && it.path.trimEnd('/').endsWith(path)
            } ?: return null
        return findSuccessResponse(operation)
    }

    private fun findGetResponseSchemaForPath(
        context: LintContext,
        path: String,
    ): LocatedInlineSchema? {
        val located = findGetResponseForPath(context, path) ?: return null
        return firstContentSchema(located.response, located.location)
    }

    private fun firstContentSchema(
        response: ApiResponse,
        location: SourceLocation,
    ): LocatedInlineSchema? {
        val content = response.content ?: emptyMap()
        // Only the first media type is considered. If its schema is null, the result is null even
        // when a later media type has a schema.
        val key = content.keys.firstOrNull() ?: return null
        val fromInline = content[key]?.schema
        if (fromInline != null) {
            return LocatedInlineSchema(schema = fromInline, location = location.child("content").child(key).child("schema"))
        }
        return null
    }

    private fun findErrorResponses(context: LintContext): List<LocatedResponse> =
        buildList {
            context.spec.operations.forEach { operation ->
                val responses = operation.operation.responses ?: emptyMap()
                responses.entries.forEach { (statusCode, response) ->
                    if (response != null && (statusCode.startsWith("4") || statusCode.startsWith("5"))) {
                        add(
                            LocatedResponse(
                                response = response,
                                location = operation.sourceLocation.child("responses").child(statusCode),
                            ),
                        )
                    }
                }
            }
        }

    private fun findUniqueErrorSchemas(context: LintContext): List<LocatedInlineSchema> {
        return findErrorResponses(context)
            .mapNotNull { firstContentSchema(it.response, it.location) }
            .distinctBy { "${it.location.source.absoluteRef}#${it.location.pointer}" }
    }

    private fun findSuccessResponse(operation: ApiOperation): LocatedResponse? {
        val responses = operation.operation.responses ?: emptyMap()
        return responses.entries
            .firstOrNull { it.key.startsWith("2") && it.value != null }
            ?.let { entry ->
                val response = requireNotNull(entry.value)
                LocatedResponse(
                    response = response,
                    location = operation.sourceLocation.child("responses").child(entry.key),
                )
            }
    }

    fun findGetResponse(
        context: LintContext,
        path: String,
    ): LocatedResponse? = findGetResponseForPath(context, path)

    fun findGetResponseSchema(
        context: LintContext,
        path: String,
    ): LocatedInlineSchema? = findGetResponseSchemaForPath(context, path)

    fun responseSchema(
        response: ApiResponse,
        location: SourceLocation,
    ): LocatedInlineSchema? = firstContentSchema(response, location)

    fun errorResponses(context: LintContext): List<LocatedResponse> = findErrorResponses(context)

    fun uniqueErrorSchemas(context: LintContext): List<LocatedInlineSchema> = findUniqueErrorSchemas(context)
}
