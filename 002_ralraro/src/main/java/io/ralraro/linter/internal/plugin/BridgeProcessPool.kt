/*
 * Reuses bridge processes across calls: each call takes a live idle process from the queue or
 * starts a new one, runs the block on it, then puts it back.
 */
package io.ralraro.linter.internal.plugin

import java.util.concurrent.LinkedBlockingQueue

internal class BridgeProcessPool {
    private val processes = LinkedBlockingQueue<BridgeProcess>()

    fun useProcess(block: (BridgeProcess) -> String): String {
        val process = processes.poll()?.takeIf { it.isAlive() } ?: BridgeProcess(BridgeScriptFile.path())

        return try {
            block(process)
        } finally {
            // The process is queued again even when the block throws.
            processes.offer(process)
        }
    }

    fun close() {
        while (true) {
            (processes.poll() ?: break).stop()
        }
    }
}
