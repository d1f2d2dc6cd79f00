/*
 * Builds lazily computed, structured views over the parsed JSON tree of one OpenAPI document and
 * answers location queries for lint rules. The root tree comes from the document's source tree
 * cache. Path entries are read from it, and operations and path-level parameters are built from
 * those entries by re-reading each path item's raw node at its location. Parameter and schema
 * nodes are followed through `$ref` chains with OpenApiRefSupport, so each entry describes the
 * target definition but keeps the location of the referencing site. resolveLocation maps a pointer
 * forward to the definition it reaches through refs, and findRefPointer maps a ref value back to a
 * pointer that uses it.
 */
package io.ralraro.linter.openapi

import com.fasterxml.jackson.databind.JsonNode
import io.ralraro.linter.model.LintProblem
import io.ralraro.linter.model.LintSeverity
import io.ralraro.linter.model.SourceLocation
import java.nio.file.Path

/**
 * Every lazy view depends on rootNode, so the first accessor call reads the main source through
 * document.sourceTreeCache, and later calls reuse the computed lists.
 */
class OpenApiLintServices(val document: OpenApiDocument) {
    /**
     * Keys of a path item that count as operations; matching is case-sensitive, so "GET",
     * "parameters" or "servers" are never turned into operations.
     */
    private val httpMethods = setOf("get", "put", "post", "delete", "options", "head", "patch", "trace")

    private val rootNode by lazy { loadRootTree(document) }
    private val pathEntries by lazy { collectPathEntries(rootNode) }
    private val tagEntries by lazy { collectTagEntries(rootNode) }
    /**
     * Built from pathEntries rather than rootNode, so forcing this also forces pathEntries and the
     * root tree first.
     */
    private val operationEntries by lazy { collectOperationEntries(pathEntries, httpMethods) }
    private val pathLevelParameters by lazy { collectPathParameters(pathEntries) }
    private val componentParameterEntries by lazy { collectComponentParameters(rootNode) }
    private val serverEntries by lazy { collectServerEntries(rootNode) }

    internal val sourceOrderIndex: MutableMap<String, Int> = LinkedHashMap()
    internal val sourceVisitOrderIndex: MutableMap<String, Int> = LinkedHashMap()
    /**
     * unresolvedRefLocations() returns this same list object, so entries added later are visible
     * to callers that already hold it.
     */
    internal val unresolvedRefLocations: MutableList<SourceLocation> = ArrayList()

    fun rawRoot(): JsonNode? = rootNode
    fun astPathEntries(): List<AstPathEntry> = pathEntries
    fun astTagEntries(): List<AstTagEntry> = tagEntries
    fun astOperationEntries(): List<AstOperationEntry> = operationEntries
    /**
     * Keyed by the raw path string, for example "/pets/{id}"; an unknown path gives an empty list
     * rather than null.
     */
    fun astPathLevelParameters(path: String): List<AstParameterEntryLite> = pathLevelParameters[path].orEmpty()
    fun astComponentParameterEntries(): List<AstParameterEntryLite> = componentParameterEntries
    fun astServerEntries(): List<AstServerEntry> = serverEntries
    /**
     * Unions the names under components.securitySchemes and the root securityDefinitions, so a
     * name defined in both appears once. A missing or non-object section contributes nothing.
     */
    fun astDefinedSecuritySchemeNames(): Set<String> {
        val root = rootNode ?: return emptySet()
        val securitySchemes = root.path("components").path("securitySchemes")
        val componentSchemes = if (securitySchemes.isObject) securitySchemes.fieldNames().asSequence().toSet() else emptySet()
        val securityDefinitions = root.path("securityDefinitions")
        val v2Schemes = if (securityDefinitions.isObject) securityDefinitions.fieldNames().asSequence().toSet() else emptySet()
        return componentSchemes + v2Schemes
    }

    /**
     * Each object in the root security array becomes one list of its scheme names, in key order.
     * Non-object elements are dropped, and an empty object yields an empty inner list.
     */
    fun astRootSecurityRequirementNames(): List<List<String>> {
        val root = rootNode ?: return emptyList()
        val securityNode = root.path("security")
        if (!securityNode.isArray) return emptyList()

        return securityNode
            .filter { it.isObject }
            .map { security -> security.fieldNames().asSequence().toList() }
    }

    /**
     * When components is an object, all nine section names are keys of the result; a missing or
     * non-object section maps to an empty set rather than being left out.
     */
    fun astComponentMapKeys(): Map<String, Set<String>> {
        val root = rootNode ?: return emptyMap()
        val components = root.path("components")
        if (!components.isObject) return emptyMap()

        return listOf(
            "schemas",
            "parameters",
            "responses",
            "examples",
            "requestBodies",
            "headers",
            "securitySchemes",
            "links",
            "callbacks",
        ).associateWith { section ->
            val node = components.path(section)
            if (node.isObject) node.fieldNames().asSequence().toSet() else emptySet()
        }
    }

    /**
     * Reads the cached tree of the location's own source, so this overload also works for
     * locations inside referenced files. The pointer overload below always reads the main
     * document's root.
     */
    fun rawNodeAt(location: SourceLocation): JsonNode? {
        val source = location.source.absoluteRef
        val root = document.sourceTreeCache.rootFor(source)
        return OpenApiRawTree.nodeAtPointer(root, location.pointer)
    }

    fun rawNodeAt(pointer: String?): JsonNode? {
        return OpenApiRawTree.nodeAtPointer(rootNode, pointer)
    }

    /**
     * Example: for "#/paths/~1pets/get/parameters/0" holding {"$ref":
     * "#/components/parameters/Limit"}, the result points at "#/components/parameters/Limit". Any
     * location that cannot be followed is returned unchanged.
     */
    fun resolveLocation(location: SourceLocation): SourceLocation {
        val startPointer = SourceLocation.normalizePointer(location.pointer) ?: return location
        // Both sides are made absolute and normalized, so relative and absolute spellings of the
        // same file compare equal. Locations in any other file are returned as given.
        var source = Path.of(location.source.absoluteRef).toAbsolutePath().normalize().toString()
        if (source != Path.of(document.source).toAbsolutePath().normalize().toString()) return location

        var node = rootNode ?: return location
        // The pointer is rebuilt segment by segment instead of being copied, because a ref jump
        // replaces it with the target's pointer and later segments must be appended to that.
        var pointer = "#/"
        splitPointer(startPointer).forEach { segment ->
            node = if (node.isArray) node.path(segment.toIntOrNull() ?: -1) else node.path(segment)
            pointer = SourceLocation.joinPointer(pointer, SourceLocation.escapePointerFragment(segment))

            // Follow $ref chains so the location points at the referenced definition.
            val visited = mutableSetOf<String>()
            while (node.isObject) {
                val refNode = node.get("\$ref")
                if (refNode == null || !refNode.isTextual) break
                // If any ref on the way fails to resolve, the whole resolution gives up and the
                // caller's original location is returned.
                val target = resolveRef(source, refNode.asText()) ?: return location
                // A target reached again closes a cycle, which resolves to nothing either.
                if (!visited.add("${target.source}#${target.pointer}")) return location
                source = target.source
                pointer = target.pointer
                node = OpenApiRawTree.nodeAtPointer(target.root, pointer) ?: return location
            }
        }

        return SourceLocation(
            source = source,
            pointer = pointer,
            reportOnKey = location.reportOnKey,
        )
    }

    /**
     * Does nothing when the root tree could not be loaded.
     */
    internal fun walkRaw(visit: (OpenApiRawTree.LocatedNode) -> Unit) {
        rootNode?.let { OpenApiRawTree.walk(it, visit = visit) }
    }

    fun hasRawField(location: SourceLocation, fieldName: String): Boolean {
        val node = rawNodeAt(location) ?: return false
        return node.has(fieldName)
    }

    /**
     * Returns the pointer of the first object in walk order whose textual `$ref` matches refValue;
     * later matches are ignored. Returns null when nothing matches or the root is missing.
     */
    fun findRefPointer(refValue: String): String? {
        var found: String? = null
        walkRaw { located ->
            if (found != null) return@walkRaw
            if (!located.node.isObject) return@walkRaw
            val refNode = located.node.get("\$ref") ?: return@walkRaw
            if (!refNode.isTextual) return@walkRaw
            if (isSameOrNestedRef(refNode.asText(), refValue)) {
                found = located.pointer
            }
        }
        return found
    }

    fun unresolvedRefLocations(): List<SourceLocation> = unresolvedRefLocations

    private fun sourceOrderOf(problem: LintProblem): Int {
        val location = problem.from ?: problem.location.firstOrNull() ?: return Int.MAX_VALUE
        if (Path.of(location.source.absoluteRef).toAbsolutePath().normalize().toString() !=
            Path.of(document.source).toAbsolutePath().normalize().toString()
        ) {
            return Int.MAX_VALUE
        }
        val normalizedPointer = SourceLocation.normalizePointer(location.pointer) ?: return Int.MAX_VALUE
        // Prefixes from the most specific pointer up to the root.
        val prefixes = buildList {
            val segments = splitPointer(normalizedPointer)
            if (segments.isNotEmpty()) {
                for (size in segments.size downTo 1) {
                    add("#/" + segments.take(size).joinToString("/") { SourceLocation.escapePointerFragment(it) })
                }
            }
            add("#/")
        }
        return prefixes.firstNotNullOfOrNull { sourceOrderIndex[it] } ?: Int.MAX_VALUE
    }

    private fun pointerOf(problem: LintProblem): String =
        SourceLocation.normalizePointer(problem.location.firstOrNull()?.pointer) ?: "#/"

    private fun absoluteRefOf(problem: LintProblem): String =
        absolutePath(problem.location.firstOrNull()?.source?.absoluteRef)

    private fun visitOrderOf(problem: LintProblem): Int =
        sourceVisitOrderIndex[absoluteRefOf(problem)] ?: Int.MAX_VALUE

    private fun isSameSourceFile(a: LintProblem, b: LintProblem): Boolean =
        a.location.firstOrNull()?.source?.absoluteRef == b.location.firstOrNull()?.source?.absoluteRef

    private fun hasRawNode(problem: LintProblem): Boolean {
        val location = problem.location.firstOrNull() ?: return false
        return rawNodeAt(location) != null
    }

    private fun comparePointers(a: LintProblem, b: LintProblem): Int {
        val pointerA = pointerOf(a)
        val pointerB = pointerOf(b)
        return when {
            pointerA == pointerB -> 0
            pointerA.startsWith("$pointerB/") -> -1
            pointerB.startsWith("$pointerA/") -> 1
            else -> 0
        }
    }

    private fun severityRank(severity: LintSeverity): Int = when (severity) {
        LintSeverity.error -> 0
        LintSeverity.warn -> 1
        LintSeverity.off -> 2
    }

    private fun isSameRefSource(refA: String, refB: String): Boolean = OpenApiRefSupport.sameSource(refA, refB)

    /**
     * Matches the exact ref, or a ref into the same target with a fragment. For example, current
     * "common.yaml" matches candidate "common.yaml#/components/schemas/Pet", but "common.yaml.bak"
     * does not match.
     */
    private fun isSameOrNestedRef(candidateRef: String, currentRef: String): Boolean {
        return candidateRef == currentRef || candidateRef.startsWith("$currentRef#")
    }

    /**
     * Strips the "#/" prefix and unescapes each segment. Example: "#/paths/~1pets" gives ["paths",
     * "/pets"], while "#/" gives an empty list.
     */
    private fun splitPointer(pointer: String): List<String> {
        val normalized = pointer.removePrefix("#/")
        if (normalized.isBlank()) return emptyList()
        return normalized.split('/').map(::unescapePointerSegment)
    }

    private fun pointerPrefixes(pointer: String): List<String> {
        val segments = splitPointer(pointer)
        if (segments.isEmpty()) return listOf("#/")
        return (1..segments.size).map { size ->
            "#/${segments.take(size).joinToString("/") { SourceLocation.escapePointerFragment(it) }}"
        } + "#/"
    }

    /**
     * JSON Pointer order: "~1" is replaced before "~0". With this order "~01" decodes to "~1"; the
     * reverse order would wrongly produce "/".
     */
    private fun unescapePointerSegment(segment: String): String {
        return segment.replace("~1", "/").replace("~0", "~")
    }

    private fun resolveRef(baseSource: String, ref: String): ResolvedRefTarget? {
        return OpenApiRefSupport.resolveRefTarget(document, baseSource, ref)
    }

    private fun absolutePath(source: String?): String {
        if (source == null) return ""
        return Path.of(source).toAbsolutePath().normalize().toString()
    }

    /**
     * Each element's location is the array index under baseLocation, even when the element is a
     * `$ref`, so entries report where they are used. Non-object elements are skipped.
     */
    private fun parseParameters(node: JsonNode?, baseLocation: SourceLocation): List<AstParameterEntryLite> {
        if (node == null || !node.isArray) return emptyList()

        return node.mapIndexedNotNull { index, parameterNode ->
            val location = baseLocation.child(index)
            val resolved = resolveRefNode(parameterNode, location)
            if (resolved != null && resolved.isObject) toParameterEntry(resolved, location) else null
        }
    }

    /**
     * Returns null for non-objects, so callers drop array elements that are not parameter objects.
     */
    private fun resolveRefNode(node: JsonNode, location: SourceLocation): JsonNode? {
        if (!node.isObject) return null
        return followRefChain(node, location)
    }

    /**
     * Unlike resolveRefNode, this returns null and non-object schemas unchanged, so the caller
     * decides how to read them.
     */
    private fun resolveSchemaRef(node: JsonNode?, location: SourceLocation): JsonNode? {
        if (node == null || !node.isObject) return node
        return followRefChain(node, location)
    }

    /**
     * The visited key pairs the source with the ref text, so identical ref text from different
     * files counts separately. The loop stops on a repeat, on a failed resolution, or on a missing
     * target, and returns the last node reached. Example: x→y→x stops at y, which still holds its
     * `$ref`.
     */
    private fun followRefChain(start: JsonNode, location: SourceLocation): JsonNode {
        var source = location.source.absoluteRef
        var current = start
        var ref = current.get("\$ref")
        val visited = mutableSetOf<String>()
        while (current.isObject && ref != null && ref.isTextual) {
            val refValue = ref.asText()
            if (!visited.add("$source::$refValue")) break

            val target = resolveRef(source, refValue) ?: break
            // The source is updated before the next ref is read, because a relative ref in the
            // target file must be resolved against that file.
            source = target.source
            OpenApiRawTree.nodeAtPointer(target.root, target.pointer)?.let {
                current = it
                ref = current.get("\$ref")
            } ?: break
        }
        return current
    }

    /**
     * Counts a schema as an array when its textual type is "array", or when it has items or
     * prefixItems even without a type. A type given as a list is not textual, so only items or
     * prefixItems count in that case.
     */
    private fun isArraySchema(node: JsonNode?): Boolean {
        if (node == null || !node.isObject) return false
        val type = node.path("type").takeIf { it.isTextual }?.asText()
        return type == "array" || node.has("items") || node.has("prefixItems")
    }

    private fun loadRootTree(document: OpenApiDocument): JsonNode? {
        return document.sourceTreeCache.rootFor(document.source)
    }

    private fun collectPathEntries(
        rootNode: JsonNode?,
    ): List<AstPathEntry> {
        // Only keys starting with "/" become path entries, so extension keys under paths are
        // skipped. The pointer escapes "/" as "~1", so "/pets/{id}" becomes
        // "#/paths/~1pets~1{id}".
        val paths = rootNode?.path("paths")?.takeIf { it.isObject } ?: return emptyList()
        return paths
            .fields()
            .asSequence()
            .filter { isPathEntry(it) }
            .map { entry ->
                AstPathEntry(entry.key, SourceLocation(document.source, "#/paths/${SourceLocation.escapePointerFragment(entry.key)}"))
            }.toList()
    }

    /**
     * Every element of the tags array yields an entry, including non-objects, whose name and
     * description are then null. Locations use the array index.
     */
    private fun collectTagEntries(rootNode: JsonNode?): List<AstTagEntry> {
        val tags = rootNode?.path("tags")?.takeIf { it.isArray } ?: return emptyList()
        return tags.mapIndexed { index, node ->
            AstTagEntry(
                name = node.path("name").takeIf { it.isTextual }?.asText(),
                description = node.path("description").takeIf { it.isTextual }?.asText(),
                location = SourceLocation(
                    source = document.source,
                    pointer = "#/tags/$index",
                ),
            )
        }
    }

    /**
     * Each path item is re-read from the cache through its location. Results follow path order
     * first, then the key order of methods inside each path item.
     */
    private fun collectOperationEntries(
        pathEntries: List<AstPathEntry>,
        httpMethods: Set<String>,
    ): List<AstOperationEntry> {
        return pathEntries.flatMap { pathEntry ->
            val pathNode = rawNodeAt(pathEntry.location)
            pathNode
                ?.fields()
                ?.asSequence()
                ?.filter { isOperationEntry(it, httpMethods) }
                ?.map { methodEntry -> methodEntry.toOperationEntry(pathEntry) }
                ?.toList()
                .orEmpty()
        }
    }

    /**
     * JSON object keys are unique, so every path maps to exactly one parameter list, possibly
     * empty.
     */
    private fun collectPathParameters(
        pathEntries: List<AstPathEntry>,
    ): Map<String, List<AstParameterEntryLite>> {
        return pathEntries.associate { pathEntry ->
            val pathNode = rawNodeAt(pathEntry.location)
            pathEntry.path to parseParameters(
                node = pathNode?.path("parameters"),
                baseLocation = pathEntry.location.child("parameters"),
            )
        }
    }

    /**
     * The location uses the component's own key, not the ref target. A component is dropped only
     * when its value is not an object.
     */
    private fun collectComponentParameters(
        rootNode: JsonNode?,
    ): List<AstParameterEntryLite> {
        val parametersNode = rootNode
            ?.path("components")
            ?.path("parameters")
            ?.takeIf { it.isObject }
            ?: return emptyList()
        return parametersNode
            .fields()
            .asSequence()
            .mapNotNull { toComponentParameter(it) }
            .toList()
    }

    /**
     * Every element of the servers array yields an entry, and its variables get locations below
     * "#/servers/<index>/variables".
     */
    private fun collectServerEntries(
        rootNode: JsonNode?,
    ): List<AstServerEntry> {
        val servers = rootNode?.path("servers")?.takeIf { it.isArray } ?: return emptyList()
        return servers.mapIndexed { index, node ->
            val location = SourceLocation(document.source, "#/servers/$index")
            AstServerEntry(
                url = node.path("url").takeIf { it.isTextual }?.asText(),
                location = location,
                variables = node.path("variables")
                    .takeIf { it.isObject }
                    ?.fields()
                    ?.asSequence()
                    ?.map { entry -> entry.toServerVariable(location) }
                    ?.toList()
                    ?: emptyList(),
            )
        }
    }

    private fun isPathEntry(entry: Map.Entry<String, JsonNode>): Boolean = entry.key.startsWith("/")

    private fun isOperationEntry(
        entry: Map.Entry<String, JsonNode>,
        httpMethods: Set<String>,
    ): Boolean {
        return entry.key in httpMethods && entry.value.isObject
    }

    /**
     * hasSecurity is true whenever the key exists, even for an empty array or a non-array value.
     * securityRequirementNames keeps only the object elements. Response codes are the raw keys,
     * for example "200" or "default".
     */
    private fun Map.Entry<String, JsonNode>.toOperationEntry(pathEntry: AstPathEntry): AstOperationEntry {
        val method = key
        val node = value
        val methodLocation = pathEntry.location.child(method)
        return AstOperationEntry(
            path = pathEntry.path,
            method = method,
            operationId = node.path("operationId").takeIf { it.isTextual }?.asText(),
            tags = node.path("tags").takeIf { it.isArray }?.mapNotNull { tag ->
                if (tag.isTextual) tag.asText() else null
            }.orEmpty(),
            responseCodes = node.path("responses")
                .takeIf { it.isObject }
                ?.fieldNames()
                ?.asSequence()
                ?.toList()
                .orEmpty(),
            location = methodLocation,
            hasSecurityField = node.has("security"),
            securityRequirementNames = node.path("security").takeIf { it.isArray }?.mapNotNull { security ->
                security.takeIf { it.isObject }?.fieldNames()?.asSequence()?.toList()
            }.orEmpty(),
            parameters = parseParameters(
                node = node.path("parameters"),
                baseLocation = methodLocation.child("parameters"),
            ),
        )
    }

    /**
     * enumValues is null when enum is absent or not an array, not an empty list. Non-text enum
     * items and a non-text default are dropped.
     */
    private fun Map.Entry<String, JsonNode>.toServerVariable(location: SourceLocation): AstServerVariableEntry {
        val name = key
        val node = value
        return AstServerVariableEntry(
            name = name,
            defaultValue = node.path("default").takeIf { it.isTextual }?.asText(),
            enumValues = node.path("enum").takeIf { it.isArray }?.mapNotNull { item ->
                if (item.isTextual) item.asText() else null
            },
            location = location.child("variables").child(name),
        )
    }

    private fun toComponentParameter(entry: Map.Entry<String, JsonNode>): AstParameterEntryLite? {
        val name = entry.key
        val entryNode = entry.value
        val location = SourceLocation(document.source, "#/components/parameters/${SourceLocation.escapePointerFragment(name)}")
        val rawParameter = resolveRefNode(entryNode, location)
        return if (rawParameter != null && rawParameter.isObject) toParameterEntry(rawParameter, location) else null
    }

    /**
     * The schema is followed through refs before it is inspected, so a parameter whose schema refs
     * a boolean or array schema is still flagged. explode is null unless it is a JSON boolean.
     */
    private fun toParameterEntry(
        parameterNode: JsonNode,
        location: SourceLocation,
    ): AstParameterEntryLite {
        val schema = resolveSchemaRef(
            node = parameterNode.get("schema"),
            location = location.child("schema"),
        )
        return AstParameterEntryLite(
            name = parameterNode.path("name").takeIf { it.isTextual }?.asText(),
            `in` = parameterNode.path("in").takeIf { it.isTextual }?.asText(),
            style = parameterNode.path("style").takeIf { it.isTextual }?.asText(),
            explode = parameterNode.get("explode")?.takeIf { it.isBoolean }?.asBoolean(),
            isBooleanSchema = schema?.path("type")?.takeIf { it.isTextual }?.asText() == "boolean",
            isArraySchema = isArraySchema(schema),
            location = location,
        )
    }
}
