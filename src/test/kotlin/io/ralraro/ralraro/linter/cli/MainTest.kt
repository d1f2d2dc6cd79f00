package io.ralraro.ralraro.linter.cli

import java.io.ByteArrayOutputStream
import java.io.PrintStream
import kotlin.test.assertEquals
import kotlin.test.assertTrue
import org.junit.jupiter.api.Test

class MainTest {
    private fun capture(block: () -> Int): Pair<Int, String> {
        val out = System.out
        val err = System.err
        val buffer = ByteArrayOutputStream()
        System.setOut(PrintStream(buffer, true))
        System.setErr(PrintStream(buffer, true))
        try {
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
        assertEquals(2, status)
        assertTrue(output.trim().lines().single().contains("unknown option: --bogus"))
    }
}
