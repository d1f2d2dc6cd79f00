/*
 * Turns OpenAPI 3.x or Swagger 2.0 source, read from disk or given as text, into an
 * OpenApiDocument. The version is detected from the raw text first and then picks the reader: the
 * swagger converter for 2.0, and the OpenAPI v3 parser for 3.x. The parsed model is stored beside
 * the original text and the raw map and tree built from it. Parsing throws when no version or no
 * model can be obtained.
 */
package io.ralraro.linter.openapi

import io.ralraro.linter.config.OpenApiVersion
import io.swagger.v3.parser.OpenAPIV3Parser
import io.swagger.v3.parser.converter.SwaggerConverter
import io.swagger.v3.parser.core.models.ParseOptions
import io.swagger.v3.parser.core.models.SwaggerParseResult
import java.nio.file.Files
import java.nio.file.Path

object OpenApiParser {
    fun parseFile(sourcePath: String): OpenApiDocument {
        // Normalizing to an absolute path makes the stored sourcePath and the location handed to
        // the parsers the same string, however the caller wrote it.
        val path = Path.of(sourcePath).toAbsolutePath().normalize()
        val rawText = Files.readString(path)
        return parseDocument(rawText, path.toString()) { version ->
            readByVersion(path, rawText, version)
        }
    }

    fun parseText(
        source: String,
        sourcePath: String,
    ): OpenApiDocument =
        parseDocument(source, sourcePath) { version ->
            readTextByVersion(source, sourcePath, version)
        }

    private fun parseDocument(
        source: String,
        sourcePath: String,
        parse: (OpenApiVersion) -> SwaggerParseResult,
    ): OpenApiDocument {
        // The version comes from a regex scan of the text before any parser runs, so an unknown or
        // missing version throws here.
        val version = detectVersion(source)
        val parseResult = parse(version)
        val openApi =
            parseResult.openAPI
                ?: error("Unable to parse OpenAPI document: ${parseResult.messages.joinToString("; ")}")
        return OpenApiDocument(
            openApi = openApi,
            version = version,
            source = sourcePath,
            parseMessages = parseResult.messages ?: emptyList(),
            rawText = source,
            rawTree = OpenApiRawTree.parseMap(source),
            rawNode = OpenApiRawTree.parseNode(source),
        )
    }

    private fun readParseResult(source: String, sourcePath: String, version: OpenApiVersion): SwaggerParseResult =
        OpenAPIV3Parser()
            .readContents(source.downgradeIfNeeded(version), null, parseOptions(), sourcePath)

    private fun parseOptions(): ParseOptions = ParseOptions()

    /**
     * The openapi key must hold a string, and the swagger key is only accepted when it equals the
     * string 2.0.
     */
    fun detectVersion(rawTree: Map<String, Any?>): OpenApiVersion {
        (rawTree["openapi"] as? String)?.let {
            return parseOpenApiVersion(it)
        }
        if (rawTree["swagger"] == "2.0") {
            return OpenApiVersion.OAS2
        }

        error("Unable to determine API description version from input.")
    }

    fun detectVersion(source: String): OpenApiVersion {
        // check for the openapi version in YAML (openapi: <version>) or JSON ("openapi": "<version>")
        val openApiVersion =
            Regex("""(?m)^\s*openapi\s*:\s*["']?([^"'\s]+)["']?\s*$""").find(source)?.groupValues?.get(1)
                ?: Regex(""""openapi"\s*:\s*"([^"]+)"""").find(source)?.groupValues?.get(1)
        openApiVersion?.let { version ->
            return parseOpenApiVersion(version)
        }

        // check for a swagger version of 2.0 in YAML (swagger: <version>) or JSON ("swagger": "<version>")
        val swaggerVersion =
            Regex("""(?m)^\s*swagger\s*:\s*["']?([^"'\s]+)["']?\s*$""").find(source)?.groupValues?.get(1)
                ?: Regex(""""swagger"\s*:\s*"([^"]+)"""").find(source)?.groupValues?.get(1)
        // Any other swagger value, such as 1.2, falls through to the error.
        if (swaggerVersion == "2.0") {
            return OpenApiVersion.OAS2
        }

        error("Unable to determine API description version from input.")
    }

    fun parseOpenApiVersion(openApiVersion: String): OpenApiVersion =
        when {
            // Matching is by prefix, so 3.1.0 and 3.1.1 both map to OAS3_1, while a bare 3.1 with
            // no patch part is rejected.
            openApiVersion.startsWith("3.0.") -> OpenApiVersion.OAS3_0
            openApiVersion.startsWith("3.1.") -> OpenApiVersion.OAS3_1
            openApiVersion.startsWith("3.2.") -> OpenApiVersion.OAS3_2
            else -> error("Unsupported OpenAPI version: $openApiVersion")
        }

    // The parser does not know 3.2, so such documents are read as 3.1.0; as in detectVersion, the
    // JSON form ("openapi": "3.2.x") is rewritten when the YAML form is absent.
    private fun String.downgradeIfNeeded(version: OpenApiVersion): String =
        when (version) {
            OpenApiVersion.OAS2 -> this
            OpenApiVersion.OAS3_2 ->
                replaceFirst(Regex("""(?m)^(\s*openapi\s*:\s*["']?)3\.2(\.[^"'\s]*)?(["']?\s*)$"""), "${'$'}13.1.0${'$'}3")
                    .takeIf { it != this }
                    ?: replaceFirst(Regex("""("openapi"\s*:\s*")3\.2(\.[^"]*)?(")"""), "${'$'}13.1.0${'$'}3")
            else -> this
        }

    private fun readByVersion(path: Path, rawText: String, version: OpenApiVersion): SwaggerParseResult =
        if (version == OpenApiVersion.OAS2) {
            // Swagger 2.0 files are read again from their path by the converter rather than from
            // rawText, whereas parseText hands the converter the text itself.
            SwaggerConverter().readLocation(path.toString(), null, parseOptions())
        } else {
            readParseResult(rawText, path.toString(), version)
        }

    private fun readTextByVersion(source: String, sourcePath: String, version: OpenApiVersion): SwaggerParseResult =
        if (version == OpenApiVersion.OAS2) {
            SwaggerConverter().readContents(source, null, parseOptions())
        } else {
            readParseResult(source, sourcePath, version)
        }
}
