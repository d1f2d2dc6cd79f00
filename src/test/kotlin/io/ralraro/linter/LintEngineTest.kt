/*
 * Drives RalraroLinter end to end. Each test writes a config and a spec into a temporary
 * directory, loads the config from there and lints, then checks rule ids, JSON pointer locations
 * and error totals. The lint helper writes ralraro-linter.yaml before the spec on every call, so
 * each lint sees only the config passed to that call. The specs cover Swagger 2.0 and OpenAPI 3.0,
 * 3.1 and 3.2, in YAML and in JSON. Other tests cover text and parsed-model entry points,
 * unparseable input, preset registration, a configurable rule and example validation.
 */
package io.ralraro.linter

import io.ralraro.linter.api.RalraroLinter
import io.ralraro.linter.config.BuiltInConfigs
import io.ralraro.linter.config.OpenApiVersion
import io.ralraro.linter.model.LintResult
import io.ralraro.linter.openapi.OpenApiBuiltInRules
import java.nio.file.Files
import java.nio.file.Path
import kotlin.io.path.writeText
import kotlin.test.assertEquals
import kotlin.test.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.Timeout

class LintEngineTest {
    /**
     * JUnit's default per-method lifecycle builds a new instance for every test, so each test gets
     * its own directory and config file.
     */
    private val dir: Path = Files.createTempDirectory("engine-test")

    /**
     * The config is written first because loadConfig reads it from the directory. trimIndent
     * strips the raw-string margin so indented specs become valid YAML, but the config text is
     * written as given, so a caller passing an indented config must trim it first.
     */
    private fun lint(name: String, spec: String, config: String = "extends: [recommended]"): LintResult {
        dir.resolve("ralraro-linter.yaml").writeText(config)
        val path = dir.resolve(name).also { it.writeText(spec.trimIndent()) }
        return RalraroLinter.lintFile(path.toString(), RalraroLinter.loadConfig(workingDirectory = dir))
    }

    /**
     * A set keeps only membership, so assertions ignore how often and in which order a rule fired.
     */
    private fun LintResult.ruleIds() = problems.map { it.ruleId }.toSet()

    @Test
    fun `lints each spec version with located problems and totals`() {
        val oas30 = lint("a.yaml", """
            openapi: 3.0.3
            info: {title: t, version: '1'}
            servers: [{url: 'https://example.com/'}]
            paths:
              /pets/:
                get:
                  responses: {'404': {description: missing}}
        """)
        // The spec trips each expected rule once: no summary, a path ending in '/', only a 404
        // response and a server url ending in '/'.
        assertTrue(oas30.ruleIds().containsAll(listOf("operation-summary", "no-path-trailing-slash", "operation-2xx-response", "no-server-trailing-slash")), oas30.ruleIds().toString())
        val summary = oas30.problems.first { it.ruleId == "operation-summary" }
        // JSON Pointer escapes '/' as '~1', so the key /pets/ becomes ~1pets~1. The summary is
        // absent, yet the problem points at where it would sit.
        assertEquals("#/paths/~1pets~1/get/summary", summary.location.first().pointer)
        // The totals must agree with the problem list, counting the problems whose severity name
        // is error.
        assertEquals(oas30.problems.count { it.severity.name == "error" }, oas30.totals.errors)
        // Swagger 2.0 written as JSON, with only a 500 response, must still be reported for
        // missing a 2xx response.
        val swagger = lint("b.json", """{"swagger": "2.0", "info": {"title": "t", "version": "1"}, "paths": {"/x": {"get": {"responses": {"500": {"description": "e"}}}}}}""")
        assertTrue("operation-2xx-response" in swagger.ruleIds(), swagger.ruleIds().toString())
        // Both the 3.1 and the 3.2 spec lack a summary, so the recommended preset must apply
        // operation-summary to those versions too.
        for (version in listOf("3.1.0", "3.2.0")) {
            val result = lint("c.yaml", "openapi: $version\ninfo: {title: t, version: '1'}\npaths:\n  /x:\n    get:\n      responses: {'200': {description: ok}}")
            assertTrue("operation-summary" in result.ruleIds(), result.ruleIds().toString())
        }
    }

    @Test
    fun `a JSON 3_2 document parses`() {
        // A 3.2 header in JSON form must reach the rules, which shows in the missing summary being
        // reported.
        val result = lint("j.json", """{"openapi": "3.2.0", "info": {"title": "t", "version": "1"}, "paths": {"/x": {"get": {"responses": {"200": {"description": "ok"}}}}}}""")
        assertTrue("operation-summary" in result.ruleIds(), result.problems.toString())
    }

    @Test
    @Timeout(10, threadMode = Timeout.ThreadMode.SEPARATE_THREAD)
    fun `a self-referencing parameter does not hang`() {
        val result = lint("h.yaml", """
            openapi: 3.0.3
            info: {title: t, version: '1'}
            paths: {/a: {get: {parameters: [{${'$'}ref: '#/components/parameters/L'}], responses: {'200': {description: ok}}}}}
            components: {parameters: {L: {${'$'}ref: '#/components/parameters/L'}}}
        """)
        assertTrue("operation-summary" in result.ruleIds(), result.ruleIds().toString())
    }

    @Test
    fun `text and parsed documents lint like files`() {
        // No config file is written here; the preset name is passed in directly.
        val config = RalraroLinter.loadConfig(null, listOf("minimal"), dir)
        val text = "openapi: 3.0.3\ninfo: {title: t, version: '1'}\npaths:\n  /x/:\n    get:\n      responses: {'200': {description: ok}}\n"
        // The path only names the source; t.yaml is never written.
        val fromText = RalraroLinter.lintText(text, dir.resolve("t.yaml").toString(), config)
        assertTrue("no-path-trailing-slash" in fromText.ruleIds(), fromText.ruleIds().toString())
        // The same text, parsed by swagger-parser, yields a model that goes through lintDocument
        // instead.
        val document = io.swagger.v3.parser.OpenAPIV3Parser().readContents(text).openAPI
        // The parsed model gains a default server, so only the rule on the path is compared.
        assertTrue("no-path-trailing-slash" in RalraroLinter.lintDocument(document, config).ruleIds())
    }

    @Test
    fun `a file that is no spec or does not parse gets a problem`() {
        // A document with neither an openapi nor a swagger key, and one with an unclosed YAML flow
        // sequence, must each give at least one error rather than an empty result.
        val unknown = lint("d.yaml", "hello: world")
        assertTrue(unknown.problems.isNotEmpty() && unknown.totals.errors > 0, unknown.toString())
        val broken = lint("e.yaml", "openapi: 3.0.0\ninfo: [unclosed\n")
        assertTrue(broken.problems.isNotEmpty() && broken.totals.errors > 0, broken.toString())
    }

    @Test
    fun `every rule of the presets is registered for its versions`() {
        // For each version, removing the registered ids from the ids a preset sets must leave
        // nothing, so every preset rule has an implementation. The when has no else, so a new
        // OpenApiVersion entry fails to compile until it is mapped here.
        val all = BuiltInConfigs.all
        for (version in OpenApiVersion.entries) {
            val registered = OpenApiBuiltInRules.forVersion(version).map { it.id }.toSet()
            val versionRules = when (version) {
                OpenApiVersion.OAS2 -> all.oas2Rules
                OpenApiVersion.OAS3_0 -> all.oas3_0Rules
                OpenApiVersion.OAS3_1 -> all.oas3_1Rules
                OpenApiVersion.OAS3_2 -> all.oas3_2Rules
            }
            assertEquals(emptySet(), versionRules.keys - registered, version.name)
        }
    }

    @Test
    fun `a configurable rule reports on the nodes it selects`() {
        // The config replaces the recommended default with minimal plus one configurable rule.
        // ListPets starts upper case, so the camelCase assertion must fail exactly once, as single
        // demands.
        val result = lint("f.yaml", """
            openapi: 3.0.3
            info: {title: t, version: '1'}
            paths:
              /pets:
                get:
                  operationId: ListPets
                  responses: {'200': {description: ok}}
        """, """
            extends: [minimal]
            rules:
              rule/operation-id-camel:
                severity: error
                message: operationId must be camelCase
                subject: {type: Operation, property: operationId}
                assertions: {casing: camelCase}
        """.trimIndent())
        val problem = result.problems.single { it.ruleId == "rule/operation-id-camel" }
        assertEquals("operationId must be camelCase", problem.message)
        // The pointer is nullable, hence !!. It only has to lie under the selected operation.
        assertTrue(problem.location.first().pointer!!.startsWith("#/paths/~1pets/get"))
    }

    @Test
    fun `examples are validated against their schemas`() {
        // abc is not an integer, and the config enables the example rule at error level, so the
        // message must name the expected type.
        val result = lint("g.yaml", """
            openapi: 3.0.3
            info: {title: t, version: '1'}
            paths: {}
            components:
              schemas:
                Pet:
                  type: object
                  properties:
                    id: {type: integer, example: abc}
        """, "extends: [minimal]\nrules:\n  no-invalid-schema-examples: error")
        val problem = result.problems.single { it.ruleId == "no-invalid-schema-examples" }
        assertTrue("integer" in problem.message, problem.message)
    }
}
