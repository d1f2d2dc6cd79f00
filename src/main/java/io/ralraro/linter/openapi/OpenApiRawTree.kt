/*
 * Parses OpenAPI text or files into Jackson trees or plain maps, and returns null instead of
 * throwing when reading or parsing fails. Text whose first non-blank character is "{" goes to the
 * JSON mapper and anything else to the YAML mapper. walk visits nodes depth-first, parent before
 * children, building escaped JSON pointers, and nodeAtPointer finds nodes again from a normalized
 * pointer.
 */
package io.ralraro.linter.openapi

import com.fasterxml.jackson.core.type.TypeReference
import com.fasterxml.jackson.databind.JsonNode
import com.fasterxml.jackson.databind.ObjectMapper
import com.fasterxml.jackson.dataformat.yaml.YAMLFactory
import com.fasterxml.jackson.module.kotlin.KotlinModule
import io.ralraro.linter.model.SourceLocation
import java.nio.file.Files
import java.nio.file.Path

object OpenApiRawTree {
    fun rootNode(document: OpenApiDocument): JsonNode? = document.rawNode

    fun parseMap(text: String): Map<String, Any?>? =
        runCatching {
                // Leading whitespace is ignored, so "  {" still counts as JSON, while a top-level
                // "[" array goes to the YAML mapper.
                if (text.trimStart().startsWith("{")) {
                    jsonMapper.readValue(
                        text,
                        object : TypeReference<Map<String, Any?>>() {},
                    )
                } else {
                    yamlMapper.readValue(
                        text,
                        object : TypeReference<Map<String, Any?>>() {},
                    )
                }
            }
            .getOrNull()

    fun parseNode(text: String): JsonNode? =
        runCatching { if (text.trimStart().startsWith("{")) jsonMapper.readTree(text) else yamlMapper.readTree(text) }.getOrNull()

    fun parseFile(path: Path): JsonNode? = runCatching { Files.readString(path) }.getOrNull()?.let(::parseNode)

    data class LocatedNode(
        val node: JsonNode,
        val pointer: String,
        val key: String? = null,
    )

    fun nodeAtPointer(root: JsonNode?, pointer: String?): JsonNode? {
        if (root == null) return null
        // A null pointer, or one that normalizes to null, means the document root.
        val normalized = pointer?.let { SourceLocation.normalizePointer(it) } ?: "#/"
        if (normalized == "#/" || normalized == "#") return root
        // Jackson's at() takes the pointer without "#", so "#/paths/~1pets" becomes
        // "/paths/~1pets".
        val target = normalized.removePrefix("#")
        val value = root.at(target)
        // An absent path gives null rather than Jackson's MissingNode.
        return if (value.isMissingNode) null else value
    }

    fun toPlainValue(node: JsonNode?): Any? {
        // Both a Kotlin null and a JSON null give null.
        if (node == null || node.isNull) return null
        return jsonMapper.convertValue(node, Any::class.java)
    }

    fun walk(
        node: JsonNode,
        pointer: String = "",
        key: String? = null,
        visit: (LocatedNode) -> Unit,
    ) {
        // Only the starting node gets "#" for an empty pointer; its children get pointers built
        // from the empty string, such as "/paths/~1pets" for the key "/pets".
        visit(LocatedNode(node = node, pointer = pointer.ifEmpty { "#" }, key = key))
        when {
            node.isObject -> {
                node.fields().forEach { (childKey, childValue) ->
                    walk(childValue, "$pointer/${escapePointerToken(childKey)}", childKey, visit)
                }
            }

            node.isArray -> {
                // Array indices serve as both pointer tokens and keys, so the first element of
                // "tags" gets "/tags/0" and key "0".
                node.forEachIndexed { index, childValue ->
                    walk(childValue, "$pointer/$index", index.toString(), visit)
                }
            }
        }
    }

    // JSON pointer escaping: "~" becomes "~0", "/" becomes "~1"
    private fun escapePointerToken(token: String): String = token.replace("~", "~0").replace("/", "~1")

    private val yamlMapper = ObjectMapper(YAMLFactory()).registerModule(KotlinModule.Builder().build())
    private val jsonMapper = ObjectMapper().registerModule(KotlinModule.Builder().build())
}
