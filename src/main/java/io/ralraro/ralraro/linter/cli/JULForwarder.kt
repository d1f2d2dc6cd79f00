/*
 * Redirects java.util.logging output to SLF4J, clearing existing JUL handlers first so records are
 * not also printed by JUL.
 */
package io.ralraro.ralraro.linter.cli

import java.util.logging.LogManager
import org.slf4j.bridge.SLF4JBridgeHandler

object JULForwarder {
    fun forward() {
        LogManager.getLogManager().reset()
        SLF4JBridgeHandler.removeHandlersForRootLogger()
        SLF4JBridgeHandler.install()
    }
}
