/*
 * Runs `node` on the given script and exchanges UTF-8 text with it one line at a time. `send`
 * writes one request line to the script's stdin, and `receive` reads one reply line from its
 * stdout.
 */
package io.ralraro.linter.plugin

import java.io.BufferedReader
import java.io.BufferedWriter
import java.io.InputStreamReader
import java.io.OutputStreamWriter
import java.nio.file.Path
import java.util.concurrent.TimeUnit
import kotlin.concurrent.thread

internal class BridgeProcess(scriptPath: Path) {
    private val process = ProcessBuilder("node", scriptPath.toString()).start()
    private val writer = process.outputStream.bufferedWriter(Charsets.UTF_8)
    private val reader = process.inputStream.bufferedReader(Charsets.UTF_8)
    // stderr is drained on its own thread, so a script that writes much of it cannot block on a full pipe.
    private var stderr = ""
    private val stderrReader = thread(isDaemon = true) { stderr = process.errorStream.bufferedReader(Charsets.UTF_8).readText() }

    fun send(request: String) {
        writer.write(request)
        // The newline ends the request line, and the flush pushes it out of the buffer so the
        // script can read it before `receive` blocks waiting for the reply.
        writer.newLine()
        writer.flush()
    }

    fun receive(): String {
        // `readLine` returns null once the script's stdout closes; the stderr reader is then waited
        // for and its text thrown as the message of an `IllegalStateException`.
        return reader.readLine() ?: run {
            stderrReader.join()
            error("Bridge process failed: $stderr")
        }
    }

    fun isAlive(): Boolean = process.isAlive

    fun stop() {
        process.destroy()
        if (!process.waitFor(5, TimeUnit.SECONDS)) {
            process.destroyForcibly()
        }
    }
}
