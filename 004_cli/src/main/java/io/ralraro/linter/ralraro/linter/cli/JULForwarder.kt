/*
 * Sends java.util.logging output to SLF4J by resetting JUL's handlers and then installing the
 * bridge handler on the root logger.
 */
package io.ralraro.linter.ralraro.linter.cli

import java.util.logging.LogManager
import org.slf4j.bridge.SLF4JBridgeHandler

object JULForwarder {
  fun forward() {
    LogManager.getLogManager().reset()
    SLF4JBridgeHandler.removeHandlersForRootLogger()
    SLF4JBridgeHandler.install()
  }
}
