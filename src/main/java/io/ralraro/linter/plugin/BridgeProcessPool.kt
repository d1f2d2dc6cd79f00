/*
 * Reuses bridge processes across calls. `useProcess` takes an idle live process or starts a new
 * one, runs the block, and puts the process back in the queue even when the block throws.
 */
package io.ralraro.linter.plugin

import java.util.concurrent.LinkedBlockingQueue

internal class BridgeProcessPool {
    private val processes = LinkedBlockingQueue<BridgeProcess>()

    fun useProcess(block: (BridgeProcess) -> String): String {
        val process = processes.poll()?.takeIf { it.isAlive() } ?: BridgeProcess(BridgeScriptFile.path())
        return try {
            block(process)
        } finally {
            processes.offer(process)
        }
    }

    fun close() {
        while (true) {
            val process = processes.poll() ?: return
            process.stop()
        }
    }
}
