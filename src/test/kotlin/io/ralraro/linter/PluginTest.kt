/*
 * Tests that JavaScript plugins loaded through the linter's bridge can add rules, decorators and
 * assertions, and that failing or noisy plugins are handled. Each test writes a plugin file and a
 * config next to a fixed one-operation spec in a temp directory. It then loads the config from
 * that directory and lints the spec. The companion closes the linter once, after all tests have
 * run.
 */
package io.ralraro.linter

import io.ralraro.linter.api.RalraroLinter
import java.nio.file.Files
import java.nio.file.Path
import java.time.Duration
import kotlin.io.path.writeText
import kotlin.test.assertContains
import kotlin.test.assertFailsWith
import kotlin.test.assertFalse
import kotlin.test.assertTrue
import org.junit.jupiter.api.AfterAll
import org.junit.jupiter.api.Assertions.assertTimeoutPreemptively
import org.junit.jupiter.api.Test

class PluginTest {
    /**
     * Created once for each instance of the class, and shared by the spec, the plugin file and the
     * config written below.
     */
    private val dir: Path = Files.createTempDirectory("plugin-test")
    /**
     * The spec has one GET operation at /pets with operationId listPets and no summary, which is
     * what the plugin rules and the decorator act on.
     */
    private val spec = dir.resolve("api.yaml").apply {
        writeText("openapi: 3.0.3\ninfo: {title: t, version: '1'}\npaths:\n  /pets:\n    get:\n      operationId: listPets\n      responses: {'200': {description: ok}}\n")
    }

    /**
     * Overwrites plugin.cjs and the config on every call, so the last call in a test decides what
     * gets loaded. The config always lists the plugin and extends minimal, and the given rules
     * text is appended after that.
     */
    private fun lint(plugin: String, rules: String) = run {
        dir.resolve("plugin.cjs").writeText(plugin)
        dir.resolve("ralraro-linter.yaml").writeText("plugins: [./plugin.cjs]\nextends: [minimal]\n$rules")
        RalraroLinter.lintFile(spec.toString(), RalraroLinter.loadConfig(workingDirectory = dir))
    }

    @Test
    fun `a plugin rule, decorator and assertion run through the bridge`() {
        val plugin = """
            module.exports = {
              id: 'demo',
              rules: { oas3: { 'no-get': () => ({ Operation: (node, ctx) => { if (ctx.key === 'get') ctx.report({ message: 'GET seen' }); } }) } },
              decorators: { oas3: { 'add-summary': () => ({ Operation: (node) => { node.summary = 'Added'; } }) } },
              assertions: { short: (value) => String(value).length <= 4 || 'too long' },
            };
        """.trimIndent()
        val result = lint(plugin, """
            rules:
              operation-summary: error
              demo/no-get: warn
              rule/short-ids:
                severity: error
                subject: {type: Operation, property: operationId}
                assertions: {demo/short: true}
            decorators:
              demo/add-summary: on
        """.trimIndent())
        // The no-get visitor runs for each Operation and reports when the operation sits under the
        // key get, which matches the spec's single operation.
        assertTrue(result.problems.any { it.ruleId == "demo/no-get" && it.message == "GET seen" }, result.toString())
        // The operationId listPets has 8 characters, more than the limit of 4, so the assertion
        // returns 'too long' and the configured rule reports it.
        assertTrue(result.problems.any { it.ruleId == "rule/short-ids" }, result.toString())
        // operation-summary is set to error, yet it must not report, because the add-summary
        // decorator has filled in the summary before the rules see the operation.
        assertFalse(result.problems.any { it.ruleId == "operation-summary" }, result.toString())
    }

    @Test
    fun `a missing or throwing plugin gets an error naming it`() {
        dir.resolve("ralraro-linter.yaml").writeText("plugins: [./gone.cjs]\n")
        // The first config names a file that does not exist, so loading fails. The second writes a
        // plugin that throws while loading, and the thrown message has to reach the caller.
        assertContains(assertFailsWith<Exception> { RalraroLinter.loadConfig(workingDirectory = dir) }.message!!, "gone.cjs")
        assertContains(assertFailsWith<Exception> { lint("throw new Error('broken plugin')", "") }.message!!, "broken plugin")
    }

    @Test
    fun `a plugin writing much to stderr does not stall the bridge`() {
        // The plugin writes 100000 bytes to stderr while loading. A pipe that nobody reads can
        // fill up and block the writer, so the whole call is limited to 60 seconds.
        assertTimeoutPreemptively(Duration.ofSeconds(60)) { lint("require('fs').writeSync(2, 'x'.repeat(100000)); module.exports = { id: 'loud' };", "") }
    }

    companion object {
        @JvmStatic
        @AfterAll
        fun close() = RalraroLinter.close()
    }
}
