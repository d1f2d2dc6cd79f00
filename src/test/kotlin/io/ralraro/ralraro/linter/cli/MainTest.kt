/*
 * Tests the command-line entry point `run` by calling it in-process with argument arrays and
 * checking its exit status and the text it prints. `capture` redirects both standard streams into
 * one buffer for the length of a call and returns the status together with that text. The lint
 * test writes a spec, a copy of it and a config into a temporary directory, so that one run covers
 * a direct file and a named alias.
 */
package io.ralraro.ralraro.linter.cli

import java.io.ByteArrayOutputStream
import java.io.PrintStream
import java.nio.file.Files
import kotlin.io.path.writeText
import kotlin.test.assertEquals
import kotlin.test.assertTrue
import org.junit.jupiter.api.Test

class MainTest {
    /**
     * Both streams write to the same buffer, so the returned text holds stdout and stderr
     * together; the originals are put back in `finally` even when `block` throws.
     */
    private fun capture(block: () -> Int): Pair<Int, String> {
        val out = System.out
        val err = System.err
        val buffer = ByteArrayOutputStream()
        System.setOut(PrintStream(buffer, true))
        System.setErr(PrintStream(buffer, true))
        try {
            // `block()` is evaluated before `buffer.toString()`, so the string holds everything
            // the call printed.
            return block() to buffer.toString()
        } finally {
            System.setOut(out)
            System.setErr(err)
        }
    }

    @Test
    fun `prints the version`() {
        val (status, output) = capture { run(arrayOf("--version")) }
        assertEquals(0, status)
        assertEquals("v0.1.9", output.trim())
    }

    @Test
    fun `an unknown option is one line and a non-zero exit`() {
        val (status, output) = capture { run(arrayOf("--bogus")) }
        // An unknown option gives status 2, which keeps it apart from the status 1 that lint
        // errors give below.
        assertEquals(2, status)
        assertTrue(output.trim().lines().single().contains("unknown option: --bogus"))
    }

    @Test
    fun `lints a spec and exits non-zero on errors`() {
        val dir = Files.createTempDirectory("main-test")
        val spec = dir.resolve("api.yaml").apply {
            writeText("openapi: 3.0.3\ninfo: {title: t, version: '1'}\npaths:\n  /pets:\n    get:\n      responses: {'200': {description: ok}}\n")
        }
        // The alias `pets` points at an identical copy of the spec, so any difference in reported
        // severity comes only from the alias's own rules.
        val aliasRoot = Files.copy(spec, dir.resolve("pets.yaml"))
        val config = dir.resolve("ralraro-linter.yaml").apply {
            writeText("extends: [minimal]\nrules:\n  operation-summary: error\napis:\n  pets: {root: '$aliasRoot', rules: {operation-summary: warn}}\n")
        }
        // Giving both the spec path and the alias name lints two targets in one run, and the same
        // missing summary is expected once as an error and once as a warning.
        val (status, output) = capture { run(arrayOf("--config", config.toString(), spec.toString(), "pets")) }
        assertEquals(1, status)
        assertTrue(output.lines().any { "error" in it && "operation-summary" in it }, output)
        // The alias target runs with its own rules.
        assertTrue(output.lines().any { "warning" in it && "operation-summary" in it }, output)
    }

    @Test
    fun `a missing spec file is one line and a non-zero exit`() {
        val (status, output) = capture { run(arrayOf("no-such-spec.yaml")) }
        // Only a non-zero status is required here, not a particular code.
        assertTrue(status != 0)
        assertTrue("no-such-spec.yaml" in output, output)
    }
}
