/*
 * Turns a parsed OpenAPI document into the linter engine's flat lists of paths, operations,
 * parameters, tags, servers, server variables and schemas, each paired with a JSON Pointer source
 * location. Each list is built on first request through a lazy property and then reused, and the
 * operation and parameter lists are derived from the path list. Where the raw source tree has a
 * node, $ref chains and parameter arrays are read from it, so locations point at where a
 * definition lives. The parsed swagger model is the fallback when the raw node is absent.
 */
package io.ralraro.linter.openapi

import com.fasterxml.jackson.databind.JsonNode
import io.ralraro.linter.engine.OpenApiView
import io.ralraro.linter.engine.OperationEntry
import io.ralraro.linter.engine.OperationKind
import io.ralraro.linter.engine.ParameterEntry
import io.ralraro.linter.engine.ParameterOwnerType
import io.ralraro.linter.engine.PathEntry
import io.ralraro.linter.engine.SchemaEntry
import io.ralraro.linter.engine.ServerEntry
import io.ralraro.linter.engine.ServerVariableEntry
import io.ralraro.linter.engine.TagEntry
import io.ralraro.linter.model.SourceLocation
import io.swagger.v3.core.util.Json
import io.swagger.v3.oas.models.OpenAPI
import io.swagger.v3.oas.models.PathItem
import io.swagger.v3.oas.models.parameters.Parameter

internal class OpenApiViewAdapter(override val document: OpenApiDocument) : OpenApiView {
    /**
     * Raw tree of the document's own source, read only by webhooksMap; a null root there counts as
     * having no raw webhooks.
     */
    private val rawRoot: JsonNode? by lazy { document.sourceTreeCache.rootFor(document.source) }

    /**
     * Forcing operationEntries or parameterEntries also forces this list, since both walk it.
     */
    private val pathEntries: List<PathEntry> by lazy { collectPathEntries() }

    private val operationEntries: List<OperationEntry> by lazy { collectOperationEntries() }

    private val parameterEntries: List<ParameterEntry> by lazy { collectParameterEntries() }

    private val tagEntries: List<TagEntry> by lazy { collectTagEntries() }

    private val serverEntries: List<ServerEntry> by lazy { collectServerEntries() }

    private val serverVariableEntries: List<ServerVariableEntry> by lazy { collectServerVariableEntries() }

    private val schemaEntries: List<SchemaEntry> by lazy { collectSchemaEntries() }

    /**
     * Built by OpenApiSchemaSupport from this adapter itself, so it can draw on the other lists
     * here.
     */
    private val locatedSchemas: List<LocatedSchema> by lazy { computeLocatedSchemas() }

    override fun pathEntries(): List<PathEntry> = pathEntries

    override fun operationEntries(): List<OperationEntry> = operationEntries

    override fun parameterEntries(): List<ParameterEntry> = parameterEntries

    override fun tagEntries(): List<TagEntry> = tagEntries

    override fun serverEntries(): List<ServerEntry> = serverEntries

    override fun serverVariableEntries(): List<ServerVariableEntry> = serverVariableEntries

    override fun schemaEntries(): List<SchemaEntry> = schemaEntries

    internal fun cachedLocatedSchemaEntries(): List<LocatedSchema> = locatedSchemas

    /**
     * A path item whose $ref resolves is replaced by the referenced item and located at the
     * target; otherwise the inline item stays at "#/paths/<escaped path>", e.g. "/pets/{id}" gives
     * "#/paths/~1pets~1{id}".
     */
    private fun collectPathEntries(): List<PathEntry> =
        document.openApi.paths.orEmpty().map { (path, pathItem) ->
            PathEntry(
                path = path,
                pathItem = resolvePathItem(path, pathItem) ?: pathItem,
                location = pathLocation(path, pathItem),
            )
        }

    /**
     * Path operations come first in path order, and webhook operations are appended after them.
     */
    private fun collectOperationEntries(): List<OperationEntry> =
        pathEntries.flatMap { entry -> readOperations(entry.path, entry.pathItem, entry.location) } + webhookEntries()

    private fun collectParameterEntries(): List<ParameterEntry> {
        // Per path, path-level parameters precede that path's operation-level ones; component
        // parameters are appended last.
        val pathAndOperationParameters =
            pathEntries.flatMap { pathEntry ->
                val pathLevelParameters =
                    pathItemParameters(pathEntry).mapIndexedNotNull { index, parameter ->
                        parameter.toParameterEntry(
                            ownerType = ParameterOwnerType.PATH_ITEM,
                            path = pathEntry.path,
                            method = null,
                            location = pathEntry.location.child("parameters").child(index),
                        )
                    }

                // Operations are read again here rather than taken from operationEntries, so
                // webhook operations contribute no parameters.
                val operationEntries = readOperations(pathEntry.path, pathEntry.pathItem, pathEntry.location)
                val operationLevelParameters =
                    operationEntries.flatMap { entry ->
                        operationParameters(entry).mapIndexedNotNull { index, parameter ->
                            parameter.toParameterEntry(
                                ownerType = ParameterOwnerType.OPERATION,
                                path = pathEntry.path,
                                method = entry.method,
                                location = entry.location.child("parameters").child(index),
                            )
                        }
                    }

                pathLevelParameters + operationLevelParameters
            }

        return pathAndOperationParameters + componentParameterEntries()
    }

    /**
     * A tag without a name is reported with an empty name, located by its index in the tags array.
     */
    private fun collectTagEntries(): List<TagEntry> =
        document.openApi.tags.orEmpty().mapIndexed { index, tag ->
            TagEntry(
                name = tag.name.orEmpty(),
                description = tag.description,
                location = SourceLocation(document.source, "#/tags/$index"),
            )
        }

    private fun collectServerEntries(): List<ServerEntry> =
        document.openApi.servers.orEmpty().mapIndexed { index, server ->
            ServerEntry(
                url = server.url.orEmpty(),
                location = SourceLocation(document.source, "#/servers/$index"),
            )
        }

    /**
     * Variables of every server are flattened into one list, addressed by server index and escaped
     * variable name.
     */
    private fun collectServerVariableEntries(): List<ServerVariableEntry> =
        document.openApi.servers.orEmpty().flatMapIndexed { serverIndex, server ->
            server.variables.orEmpty().map { (variableName, variable) ->
                ServerVariableEntry(
                    serverUrl = server.url.orEmpty(),
                    variableName = variableName,
                    variable = variable,
                    location = SourceLocation(document.source, "#/servers/$serverIndex/variables/${variableName.escapePointer()}"),
                )
            }
        }

    private fun collectSchemaEntries(): List<SchemaEntry> =
        document.openApi.components?.schemas
            .orEmpty()
            .map { (name, schema) ->
                SchemaEntry(name, schema, SourceLocation(document.source, "#/components/schemas/${name.escapePointer()}"))
            }

    private fun computeLocatedSchemas(): List<LocatedSchema> = OpenApiSchemaSupport.computeSchemaEntries(this)

    // The last argument is the referencing location, set only when the parameter was reached through a $ref.
    private fun Parameter?.toParameterEntry(
        ownerType: ParameterOwnerType,
        path: String,
        method: PathItem.HttpMethod?,
        location: SourceLocation,
    ): ParameterEntry? {
        // Null elements of a parameters list yield no entry.
        if (this == null) return null
        val resolved = resolveParameter(this, location)
        // The resolved location differs from the given one only when a $ref was followed, and only
        // then is the original site kept as `from`.
        return ParameterEntry(
            ownerType = ownerType,
            path = path,
            method = method,
            parameter = resolved.parameter,
            location = resolved.location,
            from = location.takeIf { it != resolved.location },
        )
    }

    /**
     * Follows a $ref chain, preferring the raw $ref at the current location over the model's. Each
     * hop is resolved relative to the current source and converts the target node into a
     * Parameter. Example: a $ref of "#/components/parameters/Limit" at
     * "#/paths/~1a/get/parameters/0" moves the location to the component pointer.
     */
    private fun resolveParameter(parameter: Parameter, location: SourceLocation): ResolvedParameter {
        var currentParameter = parameter
        var currentLocation = location
        var ref = refOf(currentLocation) ?: currentParameter.`$ref`
        val visited = mutableSetOf(currentLocation)

        while (ref != null) {
            // An unresolvable ref stops the walk and returns the last parameter and location
            // reached.
            val target = OpenApiRefSupport.resolveRefTarget(document, currentLocation.source.absoluteRef, ref) ?: return ResolvedParameter(currentParameter, currentLocation)
            // The location moves before the node lookup, so a missing node or a failed conversion
            // returns the target location with the previous parameter.
            currentLocation = SourceLocation(target.source, target.pointer)
            // A location reached again closes a cycle, which stops the walk there.
            if (!visited.add(currentLocation)) return ResolvedParameter(currentParameter, currentLocation)
            val node = OpenApiRawTree.nodeAtPointer(target.root, target.pointer) ?: return ResolvedParameter(currentParameter, currentLocation)
            currentParameter =
                runCatching { Json.mapper().convertValue(node, Parameter::class.java) }
                    .getOrElse { return ResolvedParameter(currentParameter, currentLocation) }
            ref = refOf(currentLocation) ?: currentParameter.`$ref`
        }

        return ResolvedParameter(currentParameter, currentLocation)
    }

    /**
     * Walks $ref hops through the raw tree only, after using the given ref when the starting node
     * has none, and returns the last location that resolved.
     */
    private fun resolveLocation(location: SourceLocation, ref: String): SourceLocation {
        var current = location
        var currentRef: String? = refOf(current) ?: ref
        val visited = mutableSetOf(current)
        while (currentRef != null) {
            val target = OpenApiRefSupport.resolveRefTarget(document, current.source.absoluteRef, currentRef) ?: return current
            current = SourceLocation(target.source, target.pointer)
            if (!visited.add(current)) return current
            currentRef = refOf(current)
        }
        return current
    }

    /**
     * An operation's location is its path location plus the lowercase method, e.g. GET under
     * "#/paths/~1pets" becomes "#/paths/~1pets/get".
     */
    private fun readOperations(
        path: String,
        pathItem: PathItem,
        location: SourceLocation,
        kind: OperationKind = OperationKind.PATH,
    ): List<OperationEntry> = pathItem.readOperationsMap().map { (method, operation) ->
        OperationEntry(path, method, operation, location.child(method.name.lowercase()), kind)
    }

    /**
     * Reads the raw parameters array at the path's location, which is the $ref target when one
     * resolved. Elements that fail to convert are dropped. A missing node, a missing key or a
     * non-array value falls back to the model's list.
     */
    private fun pathItemParameters(pathEntry: PathEntry): List<Parameter> {
        val node = nodeAt(pathEntry.location) ?: return pathEntry.pathItem.parameters.orEmpty()
        val parameters = node["parameters"] ?: return pathEntry.pathItem.parameters.orEmpty()
        if (!parameters.isArray) return pathEntry.pathItem.parameters.orEmpty()
        return parameters.mapNotNull { runCatching { Json.mapper().convertValue(it, Parameter::class.java) }.getOrNull() }
    }

    private fun operationParameters(entry: OperationEntry): List<Parameter> {
        val node = nodeAt(entry.location) ?: return entry.operation.parameters.orEmpty()
        // Unlike the path level, an operation node without a parameters array yields no parameters
        // instead of the model's list.
        val parameters = node["parameters"] ?: return emptyList()
        if (!parameters.isArray) return emptyList()
        return parameters.mapNotNull { runCatching { Json.mapper().convertValue(it, Parameter::class.java) }.getOrNull() }
    }

    private fun webhookEntries(): List<OperationEntry> {
        val (prefix, webhooks) = webhooksMap(document.openApi) ?: return emptyList()
        // Each webhook name stands in the path field, and its location is built under whichever
        // prefix webhooksMap chose.
        return webhooks.flatMap { (name, pathItem) ->
            readOperations(name, pathItem, SourceLocation(document.source, "$prefix/${name.escapePointer()}"), OperationKind.WEBHOOK)
        }
    }

    // Raw "webhooks" take precedence, then raw "x-webhooks", then the parsed model's webhooks.
    private fun webhooksMap(openApi: OpenAPI): Pair<String, Map<String, PathItem>>? {
        rawRoot?.get("webhooks")?.takeIf { it.isObject }?.let { webhooks ->
            val parsed =
                webhooks.fields().asSequence().mapNotNull { (name, node) ->
                    runCatching { name to Json.mapper().convertValue(node, PathItem::class.java) }.getOrNull()
                }.toMap()
            // An empty result, from an empty object or from entries that all failed to convert,
            // falls through to the next source.
            if (parsed.isNotEmpty()) return "#/webhooks" to parsed
        }
        rawRoot?.get("x-webhooks")?.takeIf { it.isObject }?.let { webhooks ->
            val parsed =
                webhooks.fields().asSequence().mapNotNull { (name, node) ->
                    runCatching { name to Json.mapper().convertValue(node, PathItem::class.java) }.getOrNull()
                }.toMap()
            if (parsed.isNotEmpty()) return "#/x-webhooks" to parsed
        }

        // Webhooks from the parsed model are reported under "#/webhooks".
        val webhooks = openApi.webhooks.orEmpty()
        return if (webhooks.isEmpty()) {
            null
        } else {
            "#/webhooks" to webhooks
        }
    }

    private fun pathLocation(path: String, pathItem: PathItem): SourceLocation {
        val location = SourceLocation(document.source, "#/paths/${path.escapePointer()}")
        // A raw $ref is checked first, then the model's $ref; with neither, the inline location is
        // returned.
        val ref = refOf(location) ?: pathItem.`$ref` ?: return location
        // Only one hop is followed, resolved against the document's own source; if it does not
        // resolve, the inline location is kept.
        val referenced = OpenApiRefSupport.resolveRefTarget(document, document.source, ref) ?: return location
        return SourceLocation(referenced.source, referenced.pointer)
    }

    /**
     * Returns null when there is no ref, the ref does not resolve, the node is missing or
     * conversion fails, so the caller keeps the inline item.
     */
    private fun resolvePathItem(path: String, pathItem: PathItem): PathItem? {
        val ref =
            refOf(SourceLocation(document.source, "#/paths/${path.escapePointer()}"))
                ?: pathItem.`$ref`
                ?: return null
        val target = OpenApiRefSupport.resolveRefTarget(document, document.source, ref) ?: return null
        val node = OpenApiRawTree.nodeAtPointer(target.root, target.pointer) ?: return null
        return runCatching { Json.mapper().convertValue(node, PathItem::class.java) }.getOrNull()
    }

    /**
     * Component parameters have no path or method, so they are reported with an empty path, a null
     * method and the PATH_ITEM owner type.
     */
    private fun componentParameterEntries(): List<ParameterEntry> =
        document.openApi.components?.parameters.orEmpty().mapNotNull { (name, parameter) ->
            parameter.toParameterEntry(
                ownerType = ParameterOwnerType.PATH_ITEM,
                path = "",
                method = null,
                location = SourceLocation(document.source, "#/components/parameters/${name.escapePointer()}"),
            )
        }

    /**
     * Yields a $ref only when the raw node is an object whose "$ref" is text; any other shape
     * gives null.
     */
    private fun refOf(location: SourceLocation): String? = nodeAt(location)?.takeIf { it.isObject }?.get("\$ref")?.takeIf { it.isTextual }?.asText()
    /**
     * Looks up the raw tree of the location's own source, so pointers into referenced files
     * resolve against that file.
     */
    private fun nodeAt(location: SourceLocation): JsonNode? = OpenApiRawTree.nodeAtPointer(
        document.sourceTreeCache.rootFor(location.source.absoluteRef),
        location.pointer,
    )

    // Escapes a single JSON Pointer segment.
    private fun String.escapePointer(): String = replace("~", "~0").replace("/", "~1")

    /**
     * Pairs the final parameter with the location it was read from, which lets toParameterEntry
     * tell whether a $ref was followed.
     */
    private data class ResolvedParameter(val parameter: Parameter, val location: SourceLocation)
}
