/*
 * Sends lint work to JavaScript plugins as JSON requests over a pooled bridge process and reads
 * back one JSON line per request. Each public call builds a BridgeRequest with an action name,
 * plugin references and a working directory, then goes through the shared request helper, which
 * borrows a process from processPool, writes the request and decodes the reply into the expected
 * type. For OpenAPI linting, documents reached through file-relative $ref values are gathered and
 * sent alongside the main raw tree.
 */
package io.ralraro.linter.plugin

import com.fasterxml.jackson.annotation.JsonInclude
import com.fasterxml.jackson.core.type.TypeReference
import com.fasterxml.jackson.databind.DeserializationFeature
import com.fasterxml.jackson.databind.ObjectMapper
import com.fasterxml.jackson.module.kotlin.KotlinModule
import io.ralraro.linter.config.ConfigurableRuleDefinition
import io.ralraro.linter.config.ResolvedLintConfig
import io.ralraro.linter.openapi.OpenApiDocument
import io.ralraro.linter.openapi.OpenApiRawTree
import io.ralraro.linter.openapi.enabledOpenApiPluginDecoratorIds
import io.ralraro.linter.openapi.enabledOpenApiPluginPreprocessorIds
import io.ralraro.linter.openapi.enabledOpenApiPluginRuleIds
import java.nio.file.Path

object JavaScriptPluginBridge {
    /**
     * Unknown properties in replies are ignored instead of failing, and null fields are omitted
     * when writing, so BridgeRequest fields an action leaves unset are absent from its JSON.
     */
    private val objectMapper: ObjectMapper =
        ObjectMapper()
            .registerModule(KotlinModule.Builder().build())
            .configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false)
            .setDefaultPropertyInclusion(JsonInclude.Value.construct(JsonInclude.Include.NON_NULL, JsonInclude.Include.NON_NULL))

    private val processPool = BridgeProcessPool()

    /**
     * Asks the bridge to load the given plugin references, sending the config directory's absolute
     * path as the working directory.
     */
    internal fun loadPlugins(
        pluginReferences: List<String>,
        configDirectory: Path,
    ): PluginMetadataResponse {
        val request =
            BridgeRequest(
                action = "loadPlugins",
                configDirectory = configDirectory.toAbsolutePath().toString(),
                pluginReferences = pluginReferences,
            )

        return request(request, object : TypeReference<PluginMetadataResponse>() {})
    }

    internal fun lintOpenApiPlugins(
        document: OpenApiDocument,
        config: ResolvedLintConfig,
        alias: String?,
    ): OpenApiPluginLintResponse {
        // Rule, preprocessor and decorator ids, and configurable rules, are each selected by the
        // document's OpenAPI version and the optional alias.
        val ruleIds = config.enabledOpenApiPluginRuleIds(document.version, alias)
        val preprocessorIds = config.enabledOpenApiPluginPreprocessorIds(document.version, alias)
        val decoratorIds = config.enabledOpenApiPluginDecoratorIds(document.version, alias)
        val configurableRules = config.configurableRules(document.version, alias)

        // With nothing enabled, the empty response is returned without a bridge exchange, so the
        // raw-tree check below is only reached when plugin work is needed.
        if (ruleIds.isEmpty() && preprocessorIds.isEmpty() && decoratorIds.isEmpty() && configurableRules.isEmpty()) {
            return OpenApiPluginLintResponse.empty
        }

        // Throws IllegalArgumentException if the document has no raw tree; each configurable rule
        // carries its list position as declarationOrder.
        val request =
            BridgeRequest(
                action = "lintOpenApiPlugins",
                configDirectory = config.pluginDirectory().toAbsolutePath().toString(),
                pluginReferences = config.pluginReferences(),
                openApi = document.rawTree ?: throw IllegalArgumentException("OpenAPI JS plugins require a source-shaped raw OpenAPI map."),
                externalDocuments = externalDocumentsOf(document),
                source = document.source,
                version = document.version.name,
                enabledRuleIds = ruleIds.toList(),
                enabledPreprocessorIds = preprocessorIds.toList(),
                enabledDecoratorIds = decoratorIds.toList(),
                configurableRules =
                    configurableRules.mapIndexed { index, definition ->
                        toBridgeConfigurableRule(index, definition)
                    },
            )

        return request(request, object : TypeReference<OpenApiPluginLintResponse>() {})
    }

    internal fun evaluateAssertions(
        assertionName: String,
        requests: List<PluginAssertionRequest>,
        config: ResolvedLintConfig,
    ): PluginAssertionResponse {
        // An empty request list returns the empty response without touching the bridge.
        if (requests.isEmpty()) {
            return PluginAssertionResponse.empty
        }

        val request =
            BridgeRequest(
                action = "evaluateAssertions",
                configDirectory = config.pluginDirectory().toAbsolutePath().toString(),
                pluginReferences = config.pluginReferences(),
                assertionName = assertionName,
                assertionRequests = requests,
            )

        return request(request, object : TypeReference<PluginAssertionResponse>() {})
    }

    fun close() {
        processPool.close()
    }

    /**
     * Example: a reply {"error":"boom"} throws IllegalStateException("boom"), while any other
     * reply is decoded as T.
     */
    private fun <T> request(
        request: BridgeRequest,
        typeReference: TypeReference<T>,
    ): T {
        val responseLine =
            processPool.useProcess { process ->
                sendAndReceive(request, process)
            }

        // The substring test avoids parsing every reply as a tree; only a top-level error field
        // throws, so an "error" key nested deeper falls through to normal decoding.
        if (responseLine.contains("\"error\":")) {
            val errorPayload = objectMapper.readTree(responseLine)
            if (errorPayload.has("error")) {
                throw IllegalStateException(errorPayload.get("error").asText())
            }
        }

        return objectMapper.readValue(responseLine, typeReference)
    }

    /**
     * Returns an empty list when there is no raw tree; the visited set is shared by the whole walk,
     * so each resolved path is emitted at most once, in discovery order.
     */
    private fun externalDocumentsOf(document: OpenApiDocument): List<BridgeExternalDocument> {
        val root = document.rawTree ?: return emptyList()
        return buildList {
            collectExternalDocuments(
                visited = linkedSetOf(),
                document = document,
                output = this,
                value = root,
                sourcePath = document.source,
            )
        }
    }

    private fun sendAndReceive(
        request: BridgeRequest,
        process: BridgeProcess,
    ): String {
        process.send(objectMapper.writeValueAsString(request))
        return process.receive()
    }

    // Walks the tree and follows file-relative $ref values, collecting each referenced document once.
    private fun collectExternalDocuments(
        visited: MutableSet<String>,
        document: OpenApiDocument,
        output: MutableList<BridgeExternalDocument>,
        value: Any?,
        sourcePath: String,
    ) {
        when (value) {
            is Map<*, *> -> {
                val refValue = value["\$ref"] as? String
                if (refValue != null) {
                    // Only the part before # names a file: ./schemas/pet.yaml#/Pet gives
                    // ./schemas/pet.yaml, while a local #/components/... ref gives an empty string
                    // and is skipped.
                    val filePart = refValue.substringBefore("#")
                    if (filePart.isNotBlank()) {
                        // Resolved against the current source's directory: with source
                        // /specs/api.yaml, ../common/err.yaml becomes /common/err.yaml.
                        val resolvedPath =
                            Path.of(sourcePath)
                                .toAbsolutePath()
                                .normalize()
                                .parent
                                .resolve(filePart)
                                .normalize()
                                .toString()
                        // add returns false for a path already seen, which stops repeated and
                        // circular references.
                        if (visited.add(resolvedPath)) {
                            val externalRoot = document.sourceTreeCache.rootFor(resolvedPath)
                            // A document the cache cannot supply, or whose plain form is not a
                            // map, stays marked visited but is not emitted.
                            val externalMap =
                                externalRoot
                                    ?.let(OpenApiRawTree::toPlainValue)
                                    ?.let { @Suppress("UNCHECKED_CAST") (it as? Map<String, Any?>) }

                            if (externalMap != null) {
                                output.add(
                                    BridgeExternalDocument(
                                        source = resolvedPath,
                                        document = externalMap,
                                    ),
                                )
                                // Walked with its own path as source, so its relative refs resolve
                                // from its directory.
                                collectExternalDocuments(visited, document, output, externalMap, resolvedPath)
                            }
                        }
                    }
                }

                // Children are walked even beside a $ref, with the current source path; scalar
                // values end the recursion.
                value.values.forEach { child ->
                    collectExternalDocuments(visited, document, output, child, sourcePath)
                }
            }
            is List<*> -> {
                value.forEach { child ->
                    collectExternalDocuments(visited, document, output, child, sourcePath)
                }
            }
        }
    }
}

/**
 * whenDepth counts the entries of a list-valued where option and is 0 when that option is missing
 * or not a list, e.g. two conditions give 2.
 */
private fun toBridgeConfigurableRule(
    index: Int,
    definition: ConfigurableRuleDefinition,
): BridgeConfigurableRule =
    BridgeConfigurableRule(
        ruleId = definition.ruleId,
        severity = definition.ruleConfig.severity.name,
        message = definition.ruleConfig.message,
        options = definition.ruleConfig.options,
        declarationOrder = index,
        whenDepth = (definition.ruleConfig.options["where"] as? List<*>)?.size ?: 0,
    )
