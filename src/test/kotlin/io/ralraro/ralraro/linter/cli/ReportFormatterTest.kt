/*
 * Checks each `ReportFormatter` output format against one lint result holding a known error and a
 * known warning. The result is built while the test instance is constructed: a config and a spec
 * are written to a fresh temporary directory and linted through `RalraroLinter`. Each test then
 * formats that same result with one `OutputFormat` and looks for marker text of that format.
 * Because JUnit creates a new instance per test method by default, each test lints its own
 * temporary copy.
 */
package io.ralraro.ralraro.linter.cli

import io.ralraro.linter.api.RalraroLinter
import io.ralraro.linter.model.OutputFormat
import java.nio.file.Files
import kotlin.io.path.writeText
import kotlin.test.assertContains
import kotlin.test.assertTrue
import org.junit.jupiter.api.Test

class ReportFormatterTest {
    // One error (operation-summary, at line 5) and one warning (no-path-trailing-slash, at line 5).
    private val result = Files.createTempDirectory("format-test").let { dir ->
        dir.resolve("ralraro-linter.yaml").writeText("extends: [minimal]\nrules:\n  operation-summary: error\n  no-path-trailing-slash: warn\n" +
            "  no-empty-servers: off\n  security-defined: off\n  operation-operationId: off\n")
        // The path `/pets/` ends in a slash and its `get` has no summary, which yields the two
        // problems. The config turns three other rules off so that only these two are counted.
        val spec = dir.resolve("api.yaml").apply {
            writeText("openapi: 3.0.3\ninfo: {title: t, version: '1'}\npaths:\n  /pets/:\n    get:\n      responses: {'200': {description: ok}}\n")
        }
        // `loadConfig` is given the temporary directory as its working directory, which is where
        // the config above was written.
        RalraroLinter.lintFile(spec.toString(), RalraroLinter.loadConfig(workingDirectory = dir))
    }

    /**
     * Every test formats the same `result` and changes only the output format.
     */
    private fun format(format: OutputFormat) = ReportFormatter.format(result, format)

    @Test
    fun json() {
        val text = format(OutputFormat.json)
        assertContains(text, "\"ruleId\" : \"operation-summary\"")
        assertContains(text, "\"errors\" : 1")
    }

    @Test
    fun stylish() {
        val text = format(OutputFormat.stylish)
        // A stylish line is expected to read `line:column`, then two spaces, the severity, the
        // message, and the rule id at the end.
        assertTrue(Regex("""\d+:\d+  error  .*  operation-summary""").containsMatchIn(text), text)
        // These totals hold only while the three disabled rules stay off; enabling any of them
        // would change the counts.
        assertContains(text, "problems: 2, errors: 1, warnings: 1, ignored: 0")
    }

    @Test
    fun codeframe() {
        val text = format(OutputFormat.codeframe)
        // The code frame quotes the source line `    get:` behind a gutter bar and marks the
        // reported column with a caret.
        assertContains(text, "|     get:")
        assertContains(text, "^")
    }

    @Test
    fun summary() {
        val text = format(OutputFormat.summary)
        assertTrue(Regex("""error\s+operation-summary\s+1""").containsMatchIn(text), text)
        assertTrue(Regex("""warning\s+no-path-trailing-slash\s+1""").containsMatchIn(text), text)
    }

    @Test
    fun checkstyle() {
        val text = format(OutputFormat.checkstyle)
        assertContains(text, "<checkstyle")
        assertContains(text, "source=\"operation-summary\"")
    }

    @Test
    fun codeclimate() {
        val text = format(OutputFormat.codeclimate)
        assertContains(text, "\"check_name\" : \"no-path-trailing-slash\"")
        assertContains(text, "\"severity\" : \"major\"")
    }

    @Test
    fun markdown() {
        val text = format(OutputFormat.markdown)
        assertContains(text, "| Severity | Rule | Message | Location |")
        assertContains(text, "`operation-summary`")
    }

    @Test
    fun githubActions() {
        val text = format(OutputFormat.github_actions)
        // GitHub Actions workflow commands take the form `::error file=…,line=…,col=::message`;
        // here the message is expected to end with the rule id in parentheses.
        assertTrue(Regex("""::error file=.*api\.yaml,line=\d+,col=\d+::.*\(operation-summary\)""").containsMatchIn(text), text)
        assertContains(text, "::warning ")
    }
}
