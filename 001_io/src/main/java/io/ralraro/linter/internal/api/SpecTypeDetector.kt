/*
 * Spots OpenAPI or Swagger text by its key, as a YAML line start or quoted JSON name.
 */
package io.ralraro.linter.internal.api

internal object SpecTypeDetector {
    fun isOpenApiOrSwagger(content: String): Boolean {
        // Trimming lets a key after leading blank lines match startsWith.
        val trimmed = content.trimStart()
        return trimmed.contains("\nopenapi:") ||
            trimmed.startsWith("openapi:") ||
            trimmed.contains("\"openapi\"") ||
            trimmed.contains("\nswagger:") ||
            trimmed.startsWith("swagger:") ||
            trimmed.contains("\"swagger\"")
    }
}
