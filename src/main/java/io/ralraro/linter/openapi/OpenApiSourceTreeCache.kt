/*
 * Caches parsed root trees by absolute normalized path. The document's own source is served from
 * its already-parsed raw node, and other files are read and parsed on first request.
 */
package io.ralraro.linter.openapi

import com.fasterxml.jackson.databind.JsonNode
import java.nio.file.Path

class OpenApiSourceTreeCache(
    private val document: OpenApiDocument,
) {
    private val normalizedSource = normalize(document.source)
    private val rootNode by lazy { OpenApiRawTree.rootNode(document) }
    private val nodesByPath = mutableMapOf<String, JsonNode?>()

    fun rootFor(sourcePath: String): JsonNode? {
        val normalized = normalize(sourcePath)
        if (normalized == normalizedSource) {
            return rootNode
        }
        // Locking the map lets concurrent lookups share one parse per path, but getOrPut does not
        // keep a null result, so a failed read is attempted again on the next call.
        return synchronized(nodesByPath) {
            nodesByPath.getOrPut(normalized) {
                OpenApiRawTree.parseFile(Path.of(normalized))
            }
        }
    }

    fun normalize(sourcePath: String): String = Path.of(sourcePath).toAbsolutePath().normalize().toString()
}
