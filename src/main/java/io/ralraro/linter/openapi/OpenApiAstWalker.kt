/*
 * Walks an OpenAPI raw JSON tree depth first, calling the visitor's enter before and leave after
 * each node's children, and following string $ref values into their targets, which may sit in
 * other source files, in place of the ref object's own fields. Each node is tagged with a kind
 * guessed from its JSON pointer path. One visited set per walk lets each ref target be descended
 * into once, which ends cycles and repeated refs. Contexts built after a ref carry origin, refSite
 * and referencedFrom so visitors can tell where resolved content was reached from.
 */
package io.ralraro.linter.openapi

import com.fasterxml.jackson.databind.JsonNode
import io.ralraro.linter.model.SourceLocation

class OpenApiAstWalker(private val document: OpenApiDocument) {
    /**
     * Read once at construction; error throws IllegalStateException when rootNode returns null, so
     * no walker exists without a tree.
     */
    private val rootNode: JsonNode =
        OpenApiRawTree.rootNode(document) ?: error("OpenAPI raw tree unavailable for AST walk.")

    /**
     * Starts at pointer "#/" with a fresh visited set, so each walk call follows refs anew.
     */
    fun walk(visitor: OpenApiAstVisitor) {
        visitNode(
            context = OpenApiAstVisitContext(
                location = SourceLocation(document.source, "#/"),
                node = rootNode,
                kind = OpenApiAstNodeKind.DOCUMENT,
            ),
            visitor = visitor,
            visited = mutableSetOf(),
        )
    }

    private fun visitNode(
        context: OpenApiAstVisitContext,
        visitor: OpenApiAstVisitor,
        visited: MutableSet<String>,
    ) {
        // enter fires before ref handling, so visitors see the ref object itself before its
        // target.
        visitor.enter(context)

        // Only an object whose $ref is a string counts as a ref; any other $ref value falls
        // through to normal field traversal.
        val refNode = context.node.takeIf { it.isObject }
            ?.get("\$ref")
            ?.takeIf { it.isTextual }
        if (refNode != null) {
            // Resolution is relative to the current node's source; an unresolvable ref gets just
            // enter and leave, with no descent.
            val target = OpenApiRefSupport.resolveRefTarget(document, context.location.source.absoluteRef, refNode.asText())
            if (target != null) {
                // Each ref target is followed only once, which stops cycles
                val visitKey = "${target.source}#${target.pointer}"
                // A second ref to the same target, even from an unrelated place, gets no descent,
                // so visitors see that subtree only under the first ref site reached.
                if (visited.add(visitKey)) {
                    val resolvedNode = OpenApiRawTree.nodeAtPointer(target.root, target.pointer)
                    if (resolvedNode != null) {
                        // A whole-file target at "#/" keeps the referring node's kind because its
                        // pointer carries no hint; otherwise the kind comes from the target
                        // pointer, e.g. #/components/schemas/Pet gives SCHEMA.
                        val resolvedKind =
                            if (SourceLocation.normalizePointer(target.pointer) == "#/") {
                                context.kind
                            } else {
                                kindForPointer(target.pointer, context.key)
                            }
                        // The resolved node keeps the ref site's key, and referencedFrom keeps the
                        // first ref site of a chain, while refSite moves to the latest one.
                        visitNode(
                            context = OpenApiAstVisitContext(
                                location = SourceLocation(target.source, target.pointer),
                                node = resolvedNode,
                                kind = resolvedKind,
                                key = context.key,
                                origin = SourceLocation(target.source, target.pointer),
                                refSite = if (
                                    SourceLocation.normalizePointer(context.location.pointer) == "#/"
                                ) {
                                    // A ref at a file root was itself reached by a whole-file ref,
                                    // so the earlier ref site is kept rather than pointing at that
                                    // root.
                                    context.refSite ?: context.location
                                } else {
                                    context.location
                                },
                                referencedFrom = context.referencedFrom ?: context.location,
                            ),
                            visitor = visitor,
                            visited = visited,
                        )
                    }
                }
            }
            // leave fires for the ref object after its target's subtree, and sibling fields beside
            // $ref are never visited.
            visitor.leave(context)
            return
        }

        when {
            context.node.isObject -> {
                // Fields are visited in the order Jackson yields them, each name passed through
                // escapePointerFragment before joining the pointer.
                context.node.fields().forEachRemaining { (fieldName, fieldNode) ->
                    val childPointer = SourceLocation.joinPointer(
                        context.location.pointer,
                        SourceLocation.escapePointerFragment(fieldName),
                    )
                    val childLocation = SourceLocation(context.location.source, childPointer)
                    visitNode(
                        context = OpenApiAstVisitContext(
                            location = childLocation,
                            node = fieldNode,
                            kind = kindForPointer(childPointer, fieldName),
                            key = fieldName,
                            origin = context.origin,
                            refSite = context.refSite,
                            referencedFrom = context.referencedFrom,
                        ),
                        visitor = visitor,
                        visited = visited,
                    )
                }
            }

            context.node.isArray -> {
                // Array items use their index as both pointer segment and key, e.g.
                // #/paths/~1pets/get/parameters/0 becomes PARAMETER.
                context.node.forEachIndexed { index, itemNode ->
                    val itemKey = index.toString()
                    val childPointer = SourceLocation.joinPointer(context.location.pointer, itemKey)
                    val childLocation = SourceLocation(context.location.source, childPointer)
                    visitNode(
                        context = OpenApiAstVisitContext(
                            location = childLocation,
                            node = itemNode,
                            kind = kindForPointer(childPointer, itemKey),
                            key = itemKey,
                            origin = context.origin,
                            refSite = context.refSite,
                            referencedFrom = context.referencedFrom,
                        ),
                        visitor = visitor,
                        visited = visited,
                    )
                }
            }
        }

        visitor.leave(context)
    }

    /**
     * Rules are checked in order and the first match wins; e.g. #/paths/~1pets/get/responses/200
     * gives RESPONSE, since "200" matches no earlier rule.
     */
    private fun kindForPointer(pointer: String?, key: String?): OpenApiAstNodeKind {
        // A null or root pointer yields no tokens and so DOCUMENT; unescaping lets a path key like
        // /pets compare as one token.
        val tokens = SourceLocation.normalizePointer(pointer)
            ?.removePrefix("#/")
            ?.takeIf { it.isNotBlank() }
            ?.split('/')
            ?.map { segment -> unescapePointerSegment(segment) }
            .orEmpty()

        if (tokens.isEmpty()) {
            return OpenApiAstNodeKind.DOCUMENT
        }

        return when {
            tokens == listOf("paths") -> OpenApiAstNodeKind.PATHS
            tokens.size == 2 && tokens.first() == "paths" -> OpenApiAstNodeKind.PATH_ITEM
            // A method name under a schema, such as a property named get or query at
            // #/components/schemas/X/properties/get, is no operation and is left to the rules below.
            (tokens.last() in HTTP_METHODS || tokens.last() == "query" || tokens.dropLast(1).lastOrNull() == "additionalOperations") &&
                tokens.none { it in SCHEMA_TOKENS } ->
                OpenApiAstNodeKind.OPERATION
            tokens.last() == "parameters" -> OpenApiAstNodeKind.PARAMETERS
            tokens.dropLast(1).lastOrNull() == "parameters" -> OpenApiAstNodeKind.PARAMETER
            tokens.last() == "requestBody" -> OpenApiAstNodeKind.REQUEST_BODY
            tokens.last() == "responses" -> OpenApiAstNodeKind.RESPONSES
            tokens.dropLast(1).lastOrNull() == "responses" -> OpenApiAstNodeKind.RESPONSE
            tokens.last() == "content" -> OpenApiAstNodeKind.CONTENT
            tokens.dropLast(1).lastOrNull() == "content" -> OpenApiAstNodeKind.MEDIA_TYPE
            // Matches anywhere in the path, so a node under a schema that no earlier rule caught,
            // such as #/components/schemas/Pet/properties/name, is SCHEMA.
            tokens.contains("schema") || tokens.contains("schemas") -> OpenApiAstNodeKind.SCHEMA
            tokens.last() == "components" -> OpenApiAstNodeKind.COMPONENTS
            tokens.last() == "tags" -> OpenApiAstNodeKind.TAGS
            tokens.last() == "servers" -> OpenApiAstNodeKind.SERVERS
            tokens.dropLast(1).lastOrNull() == "servers" -> OpenApiAstNodeKind.SERVER
            tokens.last() == "variables" -> OpenApiAstNodeKind.SERVER_VARIABLES
            tokens.dropLast(1).lastOrNull() == "variables" -> OpenApiAstNodeKind.SERVER_VARIABLE
            tokens.last() == "headers" -> OpenApiAstNodeKind.HEADERS
            tokens.dropLast(1).lastOrNull() == "headers" -> OpenApiAstNodeKind.HEADER
            tokens.last() == "links" -> OpenApiAstNodeKind.LINKS
            tokens.dropLast(1).lastOrNull() == "links" -> OpenApiAstNodeKind.LINK
            tokens.last() == "callbacks" -> OpenApiAstNodeKind.CALLBACKS
            tokens.dropLast(1).lastOrNull() == "callbacks" -> OpenApiAstNodeKind.CALLBACK
            tokens.last() == "examples" -> OpenApiAstNodeKind.EXAMPLES
            // An example field at a path that reaches here becomes EXAMPLE even with no examples
            // token, though one under a schema has already become SCHEMA.
            key == "example" || tokens.dropLast(1).lastOrNull() == "examples" ->
                OpenApiAstNodeKind.EXAMPLE
            tokens.last() == "info" -> OpenApiAstNodeKind.INFO
            else -> OpenApiAstNodeKind.UNKNOWN
        }
    }

    /**
     * ~1 is replaced before ~0, so the escaped text ~01 decodes to ~1 and not to a slash.
     */
    private fun unescapePointerSegment(segment: String): String =
        segment.replace("~1", "/").replace("~0", "~")

    private companion object {
        // Lowercase only, so method matching is case-sensitive; query and additionalOperations are
        // checked separately.
        val HTTP_METHODS = setOf("get", "put", "post", "delete", "options", "head", "patch", "trace")

        // Tokens that only stand at or above a schema, never above an operation.
        val SCHEMA_TOKENS = setOf("schema", "schemas", "properties", "definitions")
    }
}
