/*
 * Schema, response and media-type lookups for the rules, and example validation against schemas;
 * toIssueList at the end wraps one validation issue into a single-element list.
 */
package io.ralraro.linter.openapi

import com.fasterxml.jackson.databind.JsonNode
import com.fasterxml.jackson.databind.node.JsonNodeFactory
import com.fasterxml.jackson.databind.node.NullNode
import com.fasterxml.jackson.databind.node.ObjectNode
import io.ralraro.linter.engine.OpenApiView
import io.ralraro.linter.engine.ParameterEntry
import io.ralraro.linter.model.SourceLocation
import io.swagger.v3.core.util.Json
import io.swagger.v3.oas.models.media.Schema
import java.time.LocalDate
import java.time.OffsetDateTime
import java.util.WeakHashMap

/**
 * Collects located schemas, responses and media types from an OpenAPI view, for the rules.
 */
object OpenApiSchemaSupport {
    /**
     * A view that is an OpenApiViewAdapter supplies its own cached entries; any other view, or an
     * adapter whose cache call returns null, gets a fresh walk from computeSchemaEntries.
     */
    fun schemaEntries(view: OpenApiView): List<LocatedSchema> =
        (view as? OpenApiViewAdapter)?.cachedLocatedSchemaEntries() ?: computeSchemaEntries(view)

    // Component schemas and, below each, its properties, items and composed schemas.
    internal fun computeSchemaEntries(view: OpenApiView): List<LocatedSchema> {
        // Entries are collected in depth-first order, each schema before its children: component
        // schemas first, then media-type schemas, then parameter schemas.
        val result = mutableListOf<LocatedSchema>()
        // Locations are de-duplicated by pointer text, so a schema reached a second time at the
        // same pointer is neither listed again nor walked again.
        val seen = mutableSetOf<String>()
        fun visit(schema: Schema<*>?, location: SourceLocation) {
            // A null schema returns before its pointer is recorded, so an absent child never
            // claims a location.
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
        // Component schemas come from the view, and media-type and parameter schemas are reached
        // through their owners' "schema" child location.
        view.schemaEntries().forEach { entry -> visit(entry.schema, entry.location) }
        mediaTypeEntries(view).forEach { entry -> visit(entry.mediaType.schema, entry.location.child("schema")) }
        view.parameterEntries().forEach { entry -> visit(entry.parameter.schema, entry.location.child("schema")) }
        return result
    }

    // Key names of each map under "components", e.g. "schemas" to ["Pet", "Error"].
    fun componentMapKeys(document: OpenApiDocument): Map<String, List<String>> {
        // path() yields a MissingNode rather than null, so the elvis operator only fires when the
        // document has no raw node; a missing "components" is caught by the isObject check below.
        val components = document.rawNode?.path("components") ?: return emptyMap()
        if (!components.isObject) return emptyMap()
        // Entries under components that are not objects are dropped, so they never appear as keys
        // of the result.
        return components.fields().asSequence()
            .filter { (_, value) -> value.isObject }
            .associate { (name, value) -> name to value.fieldNames().asSequence().toList() }
    }

    // True when the raw node at the location is a {"$ref": ...} object.
    fun isReferenceNode(document: OpenApiDocument, location: SourceLocation): Boolean {
        // The lookup always uses the root of the document's own source; a root that can't be
        // loaded gives false.
        val root = document.sourceTreeCache.rootFor(document.source) ?: return false
        // Jackson's at() takes the pointer without "#", and a location without a pointer gives
        // false.
        val pointer = location.pointer?.removePrefix("#") ?: return false
        // An absent path yields a MissingNode, which is not an object, so the result is false.
        val node = root.at(pointer)
        return node.isObject && node.has("\$ref")
    }

    /**
     * Each operation gives one entry per status code, in the order of its responses map; an
     * operation without responses gives none.
     */
    fun responseEntries(view: OpenApiView): List<ResponseEntry> =
        view.operationEntries().flatMap { operation ->
            operation.operation.responses.orEmpty().map { (statusCode, response) ->
                ResponseEntry(operation, statusCode, response, operation.location.child("responses").child(statusCode))
            }
        }

    /**
     * Each response gives one entry per content type, located under that response's "content".
     */
    fun responseMediaTypeEntries(view: OpenApiView): List<MediaTypeEntry> =
        responseEntries(view).flatMap { entry ->
            entry.response.content.orEmpty().map { (name, mediaType) ->
                MediaTypeEntry(MediaTypeOwner.RESPONSE, name, mediaType, entry.location.child("content").child(name))
            }
        }

    /**
     * Entries are returned in a fixed order: parameter content, then request-body content, then
     * response content.
     */
    fun mediaTypeEntries(view: OpenApiView): List<MediaTypeEntry> {
        val parameterMediaTypes = view.parameterEntries().flatMap { entry ->
            entry.parameter.content.orEmpty().map { (name, mediaType) ->
                MediaTypeEntry(MediaTypeOwner.PARAMETER, name, mediaType, entry.location.child("content").child(name))
            }
        }
        // An operation without a request body gives nothing, because the null content falls back
        // to an empty map.
        val requestBodyMediaTypes = view.operationEntries().flatMap { operation ->
            operation.operation.requestBody?.content.orEmpty().map { (name, mediaType) ->
                MediaTypeEntry(MediaTypeOwner.REQUEST_BODY, name, mediaType, operation.location.child("requestBody").child("content").child(name))
            }
        }
        return parameterMediaTypes + requestBodyMediaTypes + responseMediaTypeEntries(view)
    }

    // Inlined ref targets per document, keyed by source and pointer; a finished target never changes.
    private val inlinedTargets = WeakHashMap<OpenApiSourceTreeCache, MutableMap<String, ObjectNode>>()

    // The raw schema at the location with every $ref inlined; a recursive ref points back at the
    // node being built, and an unresolvable one stays a {"$ref": ...} object.
    fun validationSchemaForLocation(document: OpenApiDocument, location: SourceLocation, schema: Schema<*>): JsonNode {
        // When the raw node can't be reached, the swagger Schema model is serialized with
        // swagger's Json mapper and treated as coming from the document's own source; a null
        // conversion becomes a JSON null.
        val (source, node) = rawNodeFollowingRefs(document, location)
            ?: (document.source to (Json.mapper().valueToTree<JsonNode>(schema) ?: NullNode.instance))
        // The per-cache map is fetched under the lock on the WeakHashMap, so two threads
        // validating against one document share a single map.
        val inlined = synchronized(inlinedTargets) { inlinedTargets.getOrPut(document.sourceTreeCache) { mutableMapOf() } }
        // Inlining holds the per-document map's lock, so no other thread can read a placeholder
        // before it has been filled.
        return synchronized(inlined) { inlineRefs(document, source, node, inlined) }
    }

    // Schema examples: "example" and the 3.1 "examples" array; a $ref schema is left to its target.
    fun schemaExampleCandidates(entry: LocatedSchema, document: OpenApiDocument): List<ExampleCandidate> {
        // With followLast = false, refs met along the pointer are followed, but the node at the
        // location itself is kept as it is.
        val node = rawNodeFollowingRefs(document, entry.location, followLast = false)?.second ?: return emptyList()
        if (node.has("\$ref")) return emptyList()
        // "examples" counts only when it is an array; in any other form it contributes nothing.
        val examples = node.get("examples")?.takeIf { it.isArray }?.mapIndexed { index, value ->
            ExampleCandidate(value, entry.location.child("examples").child(index))
        }.orEmpty()
        // The "example" candidate comes first, then the array elements in index order.
        return listOfNotNull(node.get("example")?.let { ExampleCandidate(it, entry.location.child("example")) }) + examples
    }

    // A media type's "example" wins over its "examples" map.
    fun mediaTypeExampleCandidates(entry: MediaTypeEntry, document: OpenApiDocument): List<ExampleCandidate> =
        exampleCandidates(document, entry.location, exampleWins = true)

    /**
     * A parameter keeps both its "example" and its named examples.
     */
    fun parameterExampleCandidates(entry: ParameterEntry, document: OpenApiDocument): List<ExampleCandidate> =
        exampleCandidates(document, entry.location, exampleWins = false)

    private fun exampleCandidates(document: OpenApiDocument, location: SourceLocation, exampleWins: Boolean): List<ExampleCandidate> {
        // Refs are followed through the final step too, so a referenced parameter or media type is
        // read at its target, and the returned source is the file against which nested example
        // refs are resolved.
        val (source, node) = rawNodeFollowingRefs(document, location) ?: return emptyList()
        val example = node.get("example")?.let { ExampleCandidate(it, location.child("example")) }
        if (example != null && exampleWins) return listOf(example)
        // Named examples count only when "examples" is an object; each entry is either inline or a
        // reference.
        val named = node.get("examples")?.takeIf { it.isObject }?.fields()?.asSequence()?.mapNotNull { (name, exampleNode) ->
            val site = location.child("examples").child(name)
            // A $ref that is not text is ignored, and the entry is then read as an inline example.
            val ref = exampleNode.get("\$ref")?.takeIf { it.isTextual }?.asText()
            if (ref == null) {
                // An inline example without "value" is dropped.
                exampleNode.get("value")?.let { ExampleCandidate(it, site.child("value")) }
            } else {
                // A referenced example is located at its target, and from keeps the referencing site.
                val target = OpenApiRefSupport.resolveRefTarget(document, source, ref) ?: return@mapNotNull null
                // A ref that can't be resolved, or whose target has no "value", drops the entry.
                val value = OpenApiRawTree.nodeAtPointer(target.root, target.pointer)?.get("value") ?: return@mapNotNull null
                ExampleCandidate(value, SourceLocation(target.source, target.pointer).child("value"), site)
            }
        }?.toList().orEmpty()
        // The result is the "example" candidate, if present, followed by the named examples in map
        // order.
        return listOfNotNull(example) + named
    }

    // Walks the location's pointer in its source, following $ref chains on the way; the source
    // returned is the file of the node reached.
    private fun rawNodeFollowingRefs(document: OpenApiDocument, location: SourceLocation, followLast: Boolean = true): Pair<String, JsonNode>? {
        // The walk starts at the root of the location's own file; a file that can't be loaded
        // gives null.
        var current = location.source.absoluteRef to (document.sourceTreeCache.rootFor(location.source.absoluteRef) ?: return null)
        // "#" is removed before splitting and empty tokens are dropped, so "#/" yields no tokens
        // and the walk stays at the root.
        SourceLocation.normalizePointer(location.pointer).orEmpty().removePrefix("#").split("/").filter { it.isNotEmpty() }.forEach { token ->
            val segment = token.replace("~1", "/").replace("~0", "~")
            // Refs are followed before each step, so a pointer can pass through a referenced path
            // item or schema, and the file in use changes with each ref target.
            val (source, node) = followRefs(document, current.first, current.second)
            // Array nodes take numeric tokens; a non-numeric token becomes -1, Jackson's get
            // returns null for it, and the whole lookup then gives null.
            current = source to ((if (node.isArray) node.get(segment.toIntOrNull() ?: -1) else node.get(segment)) ?: return null)
        }
        return if (followLast) followRefs(document, current.first, current.second) else current
    }

    /**
     * The loop follows a chain of refs until it reaches a node with no textual $ref, and returns
     * that node together with the file it lives in.
     */
    private fun followRefs(document: OpenApiDocument, source: String, node: JsonNode): Pair<String, JsonNode> {
        var current = source to node
        val visited = mutableSetOf<String>()
        while (true) {
            val ref = current.second.get("\$ref")?.takeIf { it.isTextual }?.asText() ?: return current
            // Each source-and-ref pair is taken at most once. In the chain A→B→A, the second visit
            // to A stops the loop, and A's own $ref node is returned.
            if (!visited.add(current.first + "::" + ref)) return current
            // A ref that can't be resolved, or whose pointer finds nothing, ends the chain at the
            // last $ref node reached.
            val target = OpenApiRefSupport.resolveRefTarget(document, current.first, ref) ?: return current
            current = target.source to (OpenApiRawTree.nodeAtPointer(target.root, target.pointer) ?: return current)
        }
    }

    // Values under example-like keys are data, not schemas, and are kept as they are; under the
    // name maps any key names a schema.
    private val dataKeys = setOf("example", "examples", "enum", "const", "default")
    /**
     * A property that happens to be named "default" or "example" under "properties" is still a
     * schema and is inlined.
     */
    private val schemaMapKeys = setOf("properties", "patternProperties", "definitions", "\$defs", "dependentSchemas")

    /**
     * Builds a new tree and leaves the raw tree unchanged; nameMap is true only for the direct
     * children of one of the schema-name maps.
     */
    private fun inlineRefs(document: OpenApiDocument, source: String, node: JsonNode, inlined: MutableMap<String, ObjectNode>, nameMap: Boolean = false): JsonNode {
        // Only an object whose $ref is text is treated as a reference, and any sibling keys next
        // to that $ref are not carried over.
        val ref = node.get("\$ref")?.takeIf { node.isObject && it.isTextual }?.asText()
        if (ref != null) {
            val target = OpenApiRefSupport.resolveRefTarget(document, source, ref) ?: return node
            val targetNode = OpenApiRawTree.nodeAtPointer(target.root, target.pointer) ?: return node
            // A target that is not an object, such as a boolean schema, is returned directly and
            // is never cached.
            if (!targetNode.isObject) return targetNode
            val key = target.source + target.pointer
            // A key already in the map returns the shared node, even when that node is a
            // placeholder still being filled.
            inlined[key]?.let { return it }
            // The placeholder is registered before the target is walked, so a self-reference
            // resolves to it. In Node { properties: { next: { $ref: Node } } }, next becomes the
            // placeholder itself and the result is cyclic.
            val placeholder = JsonNodeFactory.instance.objectNode()
            inlined[key] = placeholder
            (inlineRefs(document, target.source, targetNode, inlined) as? ObjectNode)?.let { placeholder.setAll<JsonNode>(it) }
            return placeholder
        }
        return when {
            // Values under data keys are shared as they are, while every other child is inlined; a
            // schema-map key switches nameMap on for its own children only.
            node.isObject -> JsonNodeFactory.instance.objectNode().also { copy ->
                node.fields().forEach { (name, child) ->
                    copy.set<JsonNode>(name, if (name in dataKeys && !nameMap) child else inlineRefs(document, source, child, inlined, name in schemaMapKeys && !nameMap))
                }
            }
            // Array elements, such as allOf members, are inlined with nameMap off.
            node.isArray -> JsonNodeFactory.instance.arrayNode().also { copy -> node.forEach { copy.add(inlineRefs(document, source, it, inlined)) } }
            else -> node
        }
    }

    // Validates an example against a schema from validationSchemaForLocation. Without
    // allowAdditionalProperties, objects may only hold properties the schema (or its composition)
    // declares, unless additionalProperties says otherwise. readOnly properties are rejected in
    // requests and writeOnly ones in responses, and neither is then required.
    fun validateExampleIssues(
        value: Any?,
        schema: JsonNode,
        allowAdditionalProperties: Boolean,
        validationContext: ExampleValidationContext,
    ): List<ExampleValidationIssue> {
        // state.seen holds the schema-and-value identity pairs currently being validated.
        val state = ExampleValidationState()
        // The message is prefixed with the last path segment. For path ["pet","name"] and "must be
        // string" it reads "`name` property must be string"; at the root the message is used as it
        // is.
        fun issue(path: List<String>, message: String, at: List<String> = path) =
            ExampleValidationIssue(at, path.lastOrNull()?.let { "`$it` property $message" } ?: message)

        // readOnly is hidden only in REQUEST and writeOnly only in RESPONSE; in any other context
        // nothing is hidden.
        fun hidden(property: JsonNode): Boolean =
            (validationContext == ExampleValidationContext.REQUEST && property.path("readOnly").asBoolean()) ||
                (validationContext == ExampleValidationContext.RESPONSE && property.path("writeOnly").asBoolean())

        // Collects property names from the schema and, recursively, from its allOf, anyOf and
        // oneOf members. allOf [{properties:{id}}, {properties:{name}}] gives {id, name}, and the
        // identity list stops the walk on cyclic inlined schemas.
        fun declaredNames(schema: JsonNode, seen: MutableList<JsonNode> = mutableListOf()): Set<String> {
            if (!schema.isObject || seen.any { it === schema }) return emptySet()
            seen.add(schema)
            return schema.path("properties").fieldNames().asSequence().toSet() +
                listOf("allOf", "anyOf", "oneOf").flatMap { key -> schema.path(key).flatMap { declaredNames(it, seen) } }
        }

        fun validate(value: JsonNode, schema: JsonNode, path: List<String>, checkExtra: Boolean): List<ExampleValidationIssue> {
            // true accepts any value, and false rejects every value.
            if (schema.isBoolean) return if (schema.booleanValue()) emptyList() else listOf(issue(path, "boolean schema false"))
            // A schema that is neither boolean nor an object constrains nothing.
            if (!schema.isObject) return emptyList()
            // A $ref still present here failed to inline. error() throws an IllegalStateException,
            // and the outer catch turns it into one errored issue.
            schema.get("\$ref")?.let { error("can't resolve reference ${it.asText()}") }
            // nullable lets a null through before any other keyword is checked.
            if (value.isNull && schema.path("nullable").asBoolean()) return emptyList()
            // Only a loop of schemas over the same value meets a pair again while it is in progress.
            val key = System.identityHashCode(schema) to System.identityHashCode(value)
            // A pair that is already in progress returns no issues, which ends the recursion
            // through cyclic placeholders.
            if (!state.seen.add(key)) return emptyList()
            // The finally block removes the pair again, so the same pair can be checked
            // repeatedly, as the anyOf and oneOf counts require.
            try {
                val issues = mutableListOf<ExampleValidationIssue>()
                // "type" may be a single name or an array; with ["string","null"], a value fails
                // only when it matches neither, and the message reads "must be string,null".
                val types = schema.get("type")?.let { type -> if (type.isArray) type.map { it.asText() } else listOf(type.asText()) }
                if (types != null && types.none { matchesType(value, it) }) issues += issue(path, "must be ${types.joinToString(",")}")
                // Enum values are compared with sameValue, so 1 matches an allowed 1.0.
                schema.get("enum")?.takeIf { it.isArray }?.let { allowed ->
                    if (allowed.none { sameValue(it, value) }) issues += issue(path, "must be equal to one of the allowed values: ${allowed.joinToString(", ")}")
                }
                schema.get("const")?.let { if (!sameValue(it, value)) issues += issue(path, "must be equal to constant") }

                // Computed once, before any branch runs, and used to stop allOf members from
                // checking undeclared properties themselves.
                val composed = listOf("allOf", "anyOf", "oneOf").any { schema.path(it).isArray }
                if (value.isObject) {
                    val properties = schema.path("properties")
                    schema.path("required").forEach { required ->
                        val name = required.asText()
                        // A missing required property is excused when the property is hidden in
                        // this context, for example a readOnly id in a request.
                        if (!value.has(name) && !hidden(properties.path(name))) issues += issue(path, "must have required property '$name'")
                    }
                    val additional = schema.get("additionalProperties")
                    // Undeclared names are only looked up when additionalProperties is absent,
                    // this call checks extras, and the caller did not allow additional properties.
                    val declared = if (additional == null && checkExtra && !allowAdditionalProperties) declaredNames(schema) else emptySet()
                    value.fields().forEach { (name, child) ->
                        val childPath = path + name
                        val property = properties.get(name)
                        // Branches are tried in order: a declared property first, then
                        // additionalProperties false, then an additionalProperties schema, then
                        // the undeclared check. additionalProperties true matches no branch and
                        // accepts the property.
                        when {
                            property != null -> {
                                if (hidden(property)) {
                                    val kind = if (validationContext == ExampleValidationContext.REQUEST) "readOnly and must NOT be sent in a request" else "writeOnly and must NOT be returned in a response"
                                    issues += issue(childPath, "is $kind")
                                }
                                issues += validate(child, property, childPath, true)
                            }
                            additional != null && additional.isBoolean && !additional.booleanValue() ->
                                issues += issue(path, "must NOT have additional properties `$name`", childPath)
                            additional != null && additional.isObject -> issues += validate(child, additional, childPath, true)
                            // When no schema in the composition declares any property, the set is
                            // empty and every name passes.
                            declared.isNotEmpty() && name !in declared -> issues += issue(path, "must NOT have unevaluated properties `$name`", childPath)
                        }
                    }
                }
                if (value.isArray) {
                    schema.get("minItems")?.let { if (value.size() < it.asInt()) issues += issue(path, "must NOT have fewer than ${it.asInt()} items") }
                    schema.get("maxItems")?.let { if (value.size() > it.asInt()) issues += issue(path, "must NOT have more than ${it.asInt()} items") }
                    // Only a single items schema is applied; an array form of items is skipped.
                    // Element paths use the index as text, such as "0".
                    schema.get("items")?.takeIf { it.isObject || it.isBoolean }?.let { items ->
                        value.forEachIndexed { index, item -> issues += validate(item, items, path + index.toString(), true) }
                    }
                }
                if (value.isTextual) {
                    val text = value.textValue()
                    // Length counts code points, so a character outside the Basic Multilingual
                    // Plane counts as 1 even though it takes two UTF-16 chars.
                    val length = text.codePointCount(0, text.length)
                    schema.get("minLength")?.let { if (length < it.asInt()) issues += issue(path, "must NOT have fewer than ${it.asInt()} characters") }
                    schema.get("maxLength")?.let { if (length > it.asInt()) issues += issue(path, "must NOT have more than ${it.asInt()} characters") }
                    schema.get("pattern")?.asText()?.let { pattern ->
                        val regex = runCatching { Regex(pattern) }.getOrElse { error("pattern \"$pattern\" is not a valid regular expression") }
                        // containsMatchIn does not anchor the pattern, so "[0-9]" accepts "a1".
                        if (!regex.containsMatchIn(text)) issues += issue(path, "must match pattern \"$pattern\"")
                    }
                    schema.get("format")?.asText()?.let { format -> if (!matchesFormat(text, format)) issues += issue(path, "must match format \"$format\"") }
                }
                if (value.isNumber) {
                    // BigDecimal keeps the comparisons exact, so no binary rounding enters them.
                    val number = value.decimalValue()
                    val exclusiveMinimum = schema.get("exclusiveMinimum")
                    val exclusiveMaximum = schema.get("exclusiveMaximum")
                    schema.get("minimum")?.takeIf { it.isNumber }?.let { minimum ->
                        if (exclusiveMinimum?.asBoolean() == true && exclusiveMinimum.isBoolean) {
                            if (number <= minimum.decimalValue()) issues += issue(path, "must be > ${minimum.asText()}")
                        } else if (number < minimum.decimalValue()) issues += issue(path, "must be >= ${minimum.asText()}")
                    }
                    schema.get("maximum")?.takeIf { it.isNumber }?.let { maximum ->
                        if (exclusiveMaximum?.asBoolean() == true && exclusiveMaximum.isBoolean) {
                            if (number >= maximum.decimalValue()) issues += issue(path, "must be < ${maximum.asText()}")
                        } else if (number > maximum.decimalValue()) issues += issue(path, "must be <= ${maximum.asText()}")
                    }
                    // The numeric form is checked separately; a boolean exclusiveMinimum is not a
                    // number, so the two forms never both fire.
                    exclusiveMinimum?.takeIf { it.isNumber }?.let { if (number <= it.decimalValue()) issues += issue(path, "must be > ${it.asText()}") }
                    exclusiveMaximum?.takeIf { it.isNumber }?.let { if (number >= it.decimalValue()) issues += issue(path, "must be < ${it.asText()}") }
                    // A zero divisor is skipped, because BigDecimal.remainder would throw. 0.3
                    // with multipleOf 0.1 leaves an exact remainder of 0 and passes.
                    schema.get("multipleOf")?.takeIf { it.isNumber && it.decimalValue().signum() != 0 }?.let { divisor ->
                        if (number.remainder(divisor.decimalValue()).signum() != 0) issues += issue(path, "must be multiple of ${divisor.asText()}")
                    }
                }

                // Members of a composition leave the undeclared-property check to the composing schema.
                schema.path("allOf").forEach { issues += validate(value, it, path, checkExtra && !composed) }
                // With a discriminator the branches may overlap, so oneOf only needs one match.
                val matches = { keyword: String -> schema.path(keyword).count { validate(value, it, path, false).isEmpty() } }
                // Branches are tried with checkExtra off, so an undeclared property never makes a
                // branch fail.
                if (schema.path("anyOf").isArray && matches("anyOf") == 0) issues += issue(path, "must match a schema in anyOf")
                if (schema.path("oneOf").isArray) {
                    val count = matches("oneOf")
                    // With a discriminator, two or more matches are accepted; with none, only
                    // exactly one match passes.
                    if (count == 0 || (count > 1 && !schema.has("discriminator"))) issues += issue(path, "must match exactly one schema in oneOf")
                }
                // "not" fails when its schema produces no issues for the value.
                schema.get("not")?.let { if (validate(value, it, path, false).isEmpty()) issues += issue(path, "must NOT be valid") }
                return issues
            } finally {
                state.seen.remove(key)
            }
        }

        // A JsonNode is used as it is, and any other value is converted with swagger's Json
        // mapper; a null conversion becomes a JSON null.
        val example = value as? JsonNode ?: Json.mapper().valueToTree<JsonNode>(value) ?: NullNode.instance
        return try {
            // Validation starts at an empty path with checkExtra on.
            validate(example, schema, emptyList(), true)
        } catch (e: IllegalStateException) {
            // Any IllegalStateException becomes a single issue with validationErrored and
            // reportAtSchema set, and any issues gathered before it are dropped.
            ExampleValidationIssue(message = e.message.orEmpty(), validationErrored = true, reportAtSchema = true).toIssueList()
        }
    }

    /**
     * "integer" also accepts decimals with no fractional part, so 2.0 passes and 2.5 fails; an
     * unknown type name matches any value.
     */
    private fun matchesType(value: JsonNode, type: String): Boolean =
        when (type) {
            "string" -> value.isTextual
            "number" -> value.isNumber
            "integer" -> value.isIntegralNumber || (value.isNumber && value.decimalValue().stripTrailingZeros().scale() <= 0)
            "boolean" -> value.isBoolean
            "object" -> value.isObject
            "array" -> value.isArray
            "null" -> value.isNull
            else -> true
        }

    /**
     * Numbers are compared by value, so 1 equals 1.0; all other nodes use JsonNode equality.
     */
    private fun sameValue(left: JsonNode, right: JsonNode): Boolean =
        if (left.isNumber && right.isNumber) left.decimalValue().compareTo(right.decimalValue()) == 0 else left == right

    // Only cheap formats are checked; unknown ones pass.
    private fun matchesFormat(text: String, format: String): Boolean =
        when (format) {
            "date" -> runCatching { LocalDate.parse(text) }.isSuccess
            "date-time" -> runCatching { OffsetDateTime.parse(text) }.isSuccess
            "email" -> Regex("^[^@\\s]+@[^@\\s]+\\.[^@\\s]+$").matches(text)
            "uuid" -> Regex("^[0-9a-fA-F]{8}-[0-9a-fA-F]{4}-[0-9a-fA-F]{4}-[0-9a-fA-F]{4}-[0-9a-fA-F]{12}$").matches(text)
            "ipv4" -> text.split(".").let { parts -> parts.size == 4 && parts.all { it.toIntOrNull() in 0..255 && it == it.toIntOrNull().toString() } }
            else -> true
        }
}

private fun ExampleValidationIssue.toIssueList(): List<ExampleValidationIssue> = listOfNotNull(this)
