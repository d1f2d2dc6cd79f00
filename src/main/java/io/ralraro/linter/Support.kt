package io.ralraro.linter

import com.fasterxml.jackson.databind.JsonNode
import io.ralraro.linter.engine.LintContext
import io.ralraro.linter.engine.OperationEntry
import io.ralraro.linter.engine.ParameterEntry
import io.ralraro.linter.engine.ParameterOwnerType
import io.ralraro.linter.model.SourceLocation

private val operationMethods = setOf("get", "put", "post", "delete", "options", "head", "patch", "trace", "query")

// Walks every schema of a raw OpenAPI 2.0/3.x document without following $ref, giving each schema
// with its key path, e.g. ["components", "schemas", "Pet", "properties", "id"].
fun visitSchemas(root: JsonNode, visit: (schema: JsonNode, location: List<Any>) -> Unit) {
    fun schema(node: JsonNode, location: List<Any>) {
        if (!node.isObject) return
        visit(node, location)
        listOf("properties", "patternProperties", "dependentSchemas", "\$defs", "definitions").forEach { key ->
            node.path(key).fields().forEach { (name, child) -> schema(child, location + key + name) }
        }
        listOf("items", "additionalProperties", "additionalItems", "unevaluatedItems", "unevaluatedProperties", "not", "contains", "propertyNames", "if", "then", "else")
            .forEach { key -> schema(node.path(key), location + key) }
        listOf("allOf", "anyOf", "oneOf", "prefixItems", "items").forEach { key ->
            val children = node.path(key)
            if (children.isArray) children.forEachIndexed { index, child -> schema(child, location + key + index) }
        }
    }

    fun schemaOrContent(node: JsonNode, location: List<Any>) {
        schema(node.path("schema"), location + "schema")
        node.path("content").fields().forEach { (mediaType, media) ->
            schema(media.path("schema"), location + "content" + mediaType + "schema")
            media.path("encoding").fields().forEach { (name, encoding) ->
                encoding.path("headers").fields().forEach { (headerName, child) ->
                    schemaOrContent(child, location + "content" + mediaType + "encoding" + name + "headers" + headerName)
                }
            }
        }
    }

    fun response(node: JsonNode, location: List<Any>) {
        schemaOrContent(node, location)
        node.path("headers").fields().forEach { (name, child) -> schemaOrContent(child, location + "headers" + name) }
    }

    fun parameters(node: JsonNode, location: List<Any>) {
        val parameters = node.path("parameters")
        if (parameters.isArray) parameters.forEachIndexed { index, child -> schemaOrContent(child, location + "parameters" + index) }
    }

    fun pathItem(node: JsonNode, location: List<Any>) {
        parameters(node, location)
        node.fields().forEach { (method, operation) ->
            if (method !in operationMethods || !operation.isObject) return@forEach
            val operationLocation = location + method
            parameters(operation, operationLocation)
            schemaOrContent(operation.path("requestBody"), operationLocation + "requestBody")
            operation.path("responses").fields().forEach { (status, child) -> response(child, operationLocation + "responses" + status) }
            operation.path("callbacks").fields().forEach { (name, callback) ->
                callback.fields().forEach { (expression, child) -> pathItem(child, operationLocation + "callbacks" + name + expression) }
            }
        }
    }

    root.path("paths").fields().forEach { (path, child) -> pathItem(child, listOf("paths", path)) }
    root.path("webhooks").fields().forEach { (name, child) -> pathItem(child, listOf("webhooks", name)) }
    root.path("definitions").fields().forEach { (name, child) -> schema(child, listOf("definitions", name)) }
    root.path("parameters").fields().forEach { (name, child) -> schemaOrContent(child, listOf("parameters", name)) }
    root.path("responses").fields().forEach { (name, child) -> response(child, listOf("responses", name)) }
    val components = root.path("components")
    components.path("schemas").fields().forEach { (name, child) -> schema(child, listOf("components", "schemas", name)) }
    components.path("parameters").fields().forEach { (name, child) -> schemaOrContent(child, listOf("components", "parameters", name)) }
    components.path("headers").fields().forEach { (name, child) -> schemaOrContent(child, listOf("components", "headers", name)) }
    components.path("requestBodies").fields().forEach { (name, child) -> schemaOrContent(child, listOf("components", "requestBodies", name)) }
    components.path("responses").fields().forEach { (name, child) -> response(child, listOf("components", "responses", name)) }
    components.path("pathItems").fields().forEach { (name, child) -> pathItem(child, listOf("components", "pathItems", name)) }
    components.path("callbacks").fields().forEach { (name, callback) ->
        callback.fields().forEach { (expression, child) -> pathItem(child, listOf("components", "callbacks", name, expression)) }
    }
}

// The names given by "type", either one string or an array of strings (OpenAPI 3.1).
fun declaredSchemaTypes(schema: JsonNode): List<String> {
    val type = schema.path("type")
    return when {
        type.isTextual -> listOf(type.asText())
        type.isArray -> type.filter { it.isTextual }.map { it.asText() }
        else -> emptyList()
    }
}

fun extractNonNullTypes(schema: JsonNode): List<String> = declaredSchemaTypes(schema).filter { it != "null" }

fun JsonNode.hasSchemaType(type: String): Boolean = type in declaredSchemaTypes(this)

// Null is allowed by "nullable: true" (3.0), "x-nullable: true" (2.0) or a "null" type (3.1).
fun schemaAllowsNull(schema: JsonNode): Boolean =
    schema.path("nullable").asBoolean(false) || schema.path("x-nullable").asBoolean(false) || schema.hasSchemaType("null")

// True when the value is null and null is allowed, or fits one of the declared non-null types; a
// schema without declared types accepts any value.
fun valueMatchesSchema(value: JsonNode, schema: JsonNode): Boolean {
    if (value.isNull) return schemaAllowsNull(schema)
    val types = extractNonNullTypes(schema)
    return types.isEmpty() || types.any { type ->
        when (type) {
            "string" -> value.isTextual
            "number" -> value.isNumber
            "integer" -> value.isIntegralNumber || (value.isNumber && value.decimalValue().stripTrailingZeros().scale() <= 0)
            "boolean" -> value.isBoolean
            "object" -> value.isObject
            "array" -> value.isArray
            else -> false
        }
    }
}

// The strings a schema limits its values to, through const, enum, oneOf/anyOf (union) or allOf
// (intersection); empty when the set of allowed strings is not finite.
fun extractFiniteStrings(schema: JsonNode): Set<String> {
    if (!schema.isObject) return emptySet()
    schema.path("const").takeIf { it.isTextual }?.let { return setOf(it.asText()) }
    schema.path("enum").takeIf { it.isArray }?.let { values -> return values.filter { it.isTextual }.mapTo(linkedSetOf()) { it.asText() } }
    for (key in listOf("oneOf", "anyOf")) {
        val branches = schema.path(key).takeIf { it.isArray && it.size() > 0 } ?: continue
        val sets = branches.map(::extractFiniteStrings)
        return if (sets.any { it.isEmpty() }) emptySet() else sets.flatMapTo(linkedSetOf()) { it }
    }
    return schema.path("allOf").map(::extractFiniteStrings).filter { it.isNotEmpty() }
        .reduceOrNull { left, right -> left.intersect(right) }.orEmpty()
}

fun isObject(node: JsonNode?): Boolean = node != null && node.isObject

// A key path as a JSON pointer, e.g. ["paths", "/pets", "get"] gives "#/paths/~1pets/get".
fun pointer(path: List<Any?>): String = "#" + path.joinToString("") { "/" + SourceLocation.escapePointerFragment(it.toString()) }

// Each operation under paths, in document order, with its key path.
internal fun rawOperationEntries(root: JsonNode): List<RawOperationEntry> {
    val paths = root.path("paths").takeIf { it.isObject } ?: return emptyList()
    return paths.properties().flatMap { (pathKey, pathItem) ->
        pathItem.properties().filter { (method, operation) -> method in operationMethods && operation.isObject }
            .map { (method, operation) -> RawOperationEntry(pathKey, pathItem, method, operation, listOf("paths", pathKey, method)) }
    }
}

// The parameters that apply to an operation: its own, then those of its path item that it does
// not redefine (same name and in). A local $ref is followed; the path stays where the entry is.
internal fun rawOperationParameters(root: JsonNode, operation: RawOperationEntry): List<RawParameterEntry> {
    fun entries(owner: JsonNode, path: List<Any>) = owner.path("parameters").mapIndexedNotNull { index, node ->
        val parameter = node.path("\$ref").textValue()?.takeIf { it.startsWith("#/") }?.let { ref -> root.at(ref.removePrefix("#")) } ?: node
        if (parameter.isObject) RawParameterEntry(parameter, path + listOf("parameters", index)) else null
    }
    fun key(entry: RawParameterEntry) = entry.parameter.path("name").asText() to entry.parameter.path("in").asText()
    val own = entries(operation.operation, operation.path)
    val ownKeys = own.map(::key).toSet()
    return own + entries(operation.pathItem, operation.path.dropLast(1)).filter { key(it) !in ownKeys }
}

// The parameter entries of the path item and of the operation itself, the operation's winning
// over a path-level one with the same name and in.
fun LintContext.operationParameters(operation: OperationEntry): List<ParameterEntry> {
    val entries = openApi.parameterEntries().filter { it.path == operation.path && (it.method == null || it.method == operation.method) }
    val own = entries.filter { it.ownerType == ParameterOwnerType.OPERATION }
    val ownKeys = own.map { it.parameter.name to it.parameter.`in` }.toSet()
    return own + entries.filter { it.ownerType == ParameterOwnerType.PATH_ITEM && (it.parameter.name to it.parameter.`in`) !in ownKeys }
}

// A query parameter with an object schema, serialized as form with explode (the defaults).
fun JsonNode.isFormExplodedQueryObject(): Boolean =
    path("in").asText() == "query" && path("style").asText("form") == "form" &&
        path("explode").asBoolean(true) && path("schema").hasSchemaType("object")

// The finite set of strings a schema allows, or null when it allows any.
fun JsonNode.knownStringValues(): Set<String>? = extractFiniteStrings(this).ifEmpty { null }
