/*
 * Resolves a $ref string against the file that holds it by splitting on the first "#" into a file
 * part and a fragment. The target file's root comes from the document's source tree cache, and the
 * result is null when that root can't be loaded. The returned node is that root; the pointer still
 * has to be applied to it.
 */
package io.ralraro.linter.openapi

import com.fasterxml.jackson.databind.JsonNode
import io.ralraro.linter.model.SourceLocation
import java.nio.file.Path

object OpenApiRefSupport {
    fun resolveRefTarget(
        document: OpenApiDocument,
        sourcePath: String,
        refValue: String,
    ): ResolvedRefTarget? {
        val parts = refValue.split("#", limit = 2)
        val pathPart = parts[0]
        val fragment = parts.getOrNull(1)
        // "other.yaml#/components/x" gives "#/components/x", and a missing or blank fragment gives
        // the root "#/".
        val pointer = SourceLocation.normalizePointer(if (fragment.isNullOrBlank()) "#/" else "#/${fragment.removePrefix("/")}") ?: "#/"
        val resolvedPath =
            if (pathPart.isBlank()) {
                sourcePath
            } else {
                // A relative file part resolves against the referring file's directory.
                Path.of(sourcePath).toAbsolutePath().normalize().parent.resolve(pathPart).normalize().toString()
            }
        val root: JsonNode = document.sourceTreeCache.rootFor(resolvedPath) ?: return null
        return ResolvedRefTarget(
            source = document.sourceTreeCache.normalize(resolvedPath),
            pointer = pointer,
            root = root,
        )
    }

    fun sameSource(
        left: String,
        right: String,
    ): Boolean = Path.of(left).toAbsolutePath().normalize().toString() == Path.of(right).toAbsolutePath().normalize().toString()
}
