/*
 * Detects an OpenAPI or Swagger description by plain substring checks, without parsing the text.
 */
package io.ralraro.linter.engine

object SpecTypeDetector {
    fun isOpenApiDescription(source: String): Boolean {
        // Trimming lets startsWith match a YAML key after leading blank lines, while an indented
        // key only matches when written in quotes.
        val normalized = source.trimStart()
        return normalized.contains("\nopenapi:") ||
            normalized.startsWith("openapi:") ||
            normalized.contains("\"openapi\"") ||
            normalized.contains("\nswagger:") ||
            normalized.startsWith("swagger:") ||
            normalized.contains("\"swagger\"")
    }
}
