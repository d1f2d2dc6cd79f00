package io.ralraro.linter

import io.ralraro.linter.api.RalraroLinter
import io.ralraro.linter.config.BuiltInConfigs
import io.ralraro.linter.config.OpenApiVersion
import io.ralraro.linter.model.LintSeverity
import io.ralraro.linter.model.RuleConfig
import java.nio.file.Files
import java.nio.file.Path
import kotlin.io.path.writeText
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertTrue
import org.junit.jupiter.api.Test

class ConfigTest {
    private val dir: Path = Files.createTempDirectory("config-test")

    private fun write(name: String, text: String): Path = dir.resolve(name).also { it.writeText(text.trimIndent()) }

    private fun severity(config: io.ralraro.linter.config.ResolvedLintConfig, ruleId: String, alias: String? = null) =
        (config.ruleConfig(ruleId, OpenApiVersion.OAS3_0, alias) as? RuleConfig.SeverityOnly)?.severity
            ?: (config.ruleConfig(ruleId, OpenApiVersion.OAS3_0, alias) as RuleConfig.Detailed).severity

    @Test
    fun `the config found in the working directory merges its extends under its own rules`() {
        write("base.yaml", "rules:\n  tag-description: error\n  operation-summary: off")
        write("ralraro-linter.yaml", "extends: [minimal, base.yaml]\nrules:\n  operation-summary: error")
        val config = RalraroLinter.loadConfig(workingDirectory = dir)
        assertEquals(LintSeverity.error, severity(config, "tag-description"))
        assertEquals(LintSeverity.error, severity(config, "operation-summary"))
        // The user's extends replace the file's own.
        assertEquals(LintSeverity.error, severity(RalraroLinter.loadConfig(null, listOf("all"), dir), "operation-4xx-response"))
    }

    @Test
    fun `no config gives the recommended preset`() {
        val config = RalraroLinter.loadConfig(workingDirectory = dir)
        assertEquals(BuiltInConfigs.recommended.rules, config.lintConfig.rules)
        assertEquals(BuiltInConfigs.recommended.oas3_1Rules, config.lintConfig.oas3_1Rules)
    }

    @Test
    fun `an unknown preset or a missing extended file is an error`() {
        write("a.yaml", "extends: [nonesuch]")
        write("b.yaml", "extends: [missing.yaml]")
        assertTrue(assertFailsWith<IllegalArgumentException> { RalraroLinter.loadConfig(dir.resolve("a.yaml").toString()) }.message!!.contains("nonesuch"))
        assertFailsWith<Exception> { RalraroLinter.loadConfig(dir.resolve("b.yaml").toString()) }
    }

    @Test
    fun `an alias takes its root and its own rules`() {
        write("pets.yaml", "openapi: 3.0.3\ninfo: {title: t, version: '1'}\npaths:\n  /pets:\n    get:\n      responses: {'200': {description: ok}}")
        write("ralraro-linter.yaml", "extends: [minimal]\napis:\n  pets:\n    root: pets.yaml\n    rules:\n      operation-summary: error")
        val config = RalraroLinter.loadConfig(workingDirectory = dir)
        val result = RalraroLinter.lintFile("pets", config)
        assertTrue(result.problems.any { it.ruleId == "operation-summary" && it.severity == LintSeverity.error })
    }

    @Test
    fun `a problem listed in the ignore file counts as ignored`() {
        val spec = write("pets.yaml", "openapi: 3.0.3\ninfo: {title: t, version: '1'}\npaths:\n  /pets:\n    get:\n      responses: {'200': {description: ok}}")
        write("ralraro-linter.yaml", "extends: [minimal]\nrules:\n  operation-summary: error")
        val config = RalraroLinter.loadConfig(workingDirectory = dir)
        val before = RalraroLinter.lintFile(spec.toString(), config)
        val pointer = before.problems.single { it.ruleId == "operation-summary" }.location.first().pointer
        write(".ralraro-lint-ignore.yaml", "pets.yaml:\n  operation-summary:\n    - '$pointer'")
        val after = RalraroLinter.lintFile(spec.toString(), RalraroLinter.loadConfig(workingDirectory = dir))
        assertEquals(before.totals.errors - 1, after.totals.errors)
        assertEquals(1, after.totals.ignored)
    }

    @Test
    fun `lint config reports bad rule ids, severities, extends and aliases`() {
        val path = write("bad.yaml", "extends: [nonesuch]\nrules:\n  BadId: error\napis:\n  x:\n    rules: {}")
        val problems = RalraroLinter.lintConfig(path.toString()).problems
        assertTrue(problems.any { "nonesuch" in it } && problems.any { "BadId" in it } && problems.any { "'x'" in it }, problems.toString())
        val severity = write("sev.yaml", "rules:\n  operation-summary: loud")
        assertEquals(1, RalraroLinter.lintConfig(severity.toString()).problems.size)
    }

    @Test
    fun `an empty or non-map alias reads as an alias without a root`() {
        val path = write("apis.yaml", "apis:\n  x:\n  y: 3")
        assertEquals(listOf("API 'x' must define a root.", "API 'y' must define a root."), RalraroLinter.lintConfig(path.toString()).problems)
    }
}
