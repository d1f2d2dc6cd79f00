/*
 * Runs a node script as a child process and talks to it in lines: each send writes one line to its
 * stdin, each receive reads one line from its stdout.
 */
package io.ralraro.linter.internal.plugin

import java.nio.file.Path
import java.util.concurrent.TimeUnit
import kotlin.concurrent.thread

internal class BridgeProcess(scriptPath: Path) {
    private val process = ProcessBuilder("node", scriptPath.toString()).start()

    private val out = process.outputStream.bufferedWriter()
    private val inReader = process.inputStream.bufferedReader()
    // stderr is drained on its own thread, so a script that writes much of it cannot block on a full pipe.
    private var errors = ""
    private val errorReader = thread(isDaemon = true) { errors = process.errorStream.bufferedReader().readText() }

    fun send(request: String) {
        out.write(request)
        out.newLine()
        out.flush()
    }

    fun receive(): String {
        // A null line means stdout has closed, so the stderr reader is waited for and all of stderr
        // is put in the exception message.
        return inReader.readLine() ?: run {
            errorReader.join()
            throw IllegalStateException("Bridge process failed: $errors")
        }
    }

    fun isAlive(): Boolean = process.isAlive

    fun stop() {
        process.destroy()
        // After a plain destroy it waits up to five seconds, then forces termination.
        if (!process.waitFor(5, TimeUnit.SECONDS)) {
            process.destroyForcibly()
        }
    }
}
