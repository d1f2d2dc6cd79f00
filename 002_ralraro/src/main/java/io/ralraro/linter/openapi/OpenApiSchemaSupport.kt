/*
 * Wraps one validation issue into a single-element list.
 */
package io.ralraro.linter.openapi

import io.ralraro.linter.engine.OpenApiView
import io.ralraro.linter.model.SourceLocation
import io.swagger.v3.oas.models.media.Schema

/**
 * Collects located schemas, responses and media types from an OpenAPI view, for the rules.
 */
object OpenApiSchemaSupport {
    fun schemaEntries(view: OpenApiView): List<LocatedSchema> =
        (view as? OpenApiViewAdapter)?.cachedLocatedSchemaEntries() ?: computeSchemaEntries(view)

    // Component schemas and, below each, its properties, items and composed schemas.
    internal fun computeSchemaEntries(view: OpenApiView): List<LocatedSchema> {
        val result = mutableListOf<LocatedSchema>()
        val seen = mutableSetOf<String>()
        fun visit(schema: Schema<*>?, location: SourceLocation) {
            if (schema == null || !seen.add(location.pointer.orEmpty())) return
            result += LocatedSchema(schema, location)
            schema.properties.orEmpty().forEach { (name, child) -> visit(child, location.child("properties").child(name)) }
            visit(schema.items, location.child("items"))
            (schema.additionalProperties as? Schema<*>)?.let { visit(it, location.child("additionalProperties")) }
            schema.allOf.orEmpty().forEachIndexed { index, child -> visit(child, location.child("allOf").child(index)) }
            schema.anyOf.orEmpty().forEachIndexed { index, child -> visit(child, location.child("anyOf").child(index)) }
            schema.oneOf.orEmpty().forEachIndexed { index, child -> visit(child, location.child("oneOf").child(index)) }
            visit(schema.not, location.child("not"))
        }
        view.schemaEntries().forEach { entry -> visit(entry.schema, entry.location) }
        mediaTypeEntries(view).forEach { entry -> visit(entry.mediaType.schema, entry.location.child("schema")) }
        view.parameterEntries().forEach { entry -> visit(entry.parameter.schema, entry.location.child("schema")) }
        return result
    }

    // Key names of each map under "components", e.g. "schemas" to ["Pet", "Error"].
    fun componentMapKeys(document: OpenApiDocument): Map<String, List<String>> {
        val components = document.rawNode?.path("components") ?: return emptyMap()
        if (!components.isObject) return emptyMap()
        return components.fields().asSequence()
            .filter { (_, value) -> value.isObject }
            .associate { (name, value) -> name to value.fieldNames().asSequence().toList() }
    }

    // True when the raw node at the location is a {"$ref": ...} object.
    fun isReferenceNode(document: OpenApiDocument, location: SourceLocation): Boolean {
        val root = document.sourceTreeCache.rootFor(document.source) ?: return false
        val pointer = location.pointer?.removePrefix("#") ?: return false
        val node = root.at(pointer)
        return node.isObject && node.has("\$ref")
    }

    fun responseEntries(view: OpenApiView): List<ResponseEntry> =
        view.operationEntries().flatMap { operation ->
            operation.operation.responses.orEmpty().map { (statusCode, response) ->
                ResponseEntry(operation, statusCode, response, operation.location.child("responses").child(statusCode))
            }
        }

    fun responseMediaTypeEntries(view: OpenApiView): List<MediaTypeEntry> =
        responseEntries(view).flatMap { entry ->
            entry.response.content.orEmpty().map { (name, mediaType) ->
                MediaTypeEntry(MediaTypeOwner.RESPONSE, name, mediaType, entry.location.child("content").child(name))
            }
        }

    fun mediaTypeEntries(view: OpenApiView): List<MediaTypeEntry> {
        val parameterMediaTypes = view.parameterEntries().flatMap { entry ->
            entry.parameter.content.orEmpty().map { (name, mediaType) ->
                MediaTypeEntry(MediaTypeOwner.PARAMETER, name, mediaType, entry.location.child("content").child(name))
            }
        }
        val requestBodyMediaTypes = view.operationEntries().flatMap { operation ->
            operation.operation.requestBody?.content.orEmpty().map { (name, mediaType) ->
                MediaTypeEntry(MediaTypeOwner.REQUEST_BODY, name, mediaType, operation.location.child("requestBody").child("content").child(name))
            }
        }
        return parameterMediaTypes + requestBodyMediaTypes + responseMediaTypeEntries(view)
    }
}

private fun ExampleValidationIssue.toIssueList(): List<ExampleValidationIssue> = listOfNotNull(this)
