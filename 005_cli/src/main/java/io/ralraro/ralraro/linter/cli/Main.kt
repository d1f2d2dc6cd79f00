/*
 * Command-line start of the linter. It forwards java.util.logging to SLF4J first; an unknown
 * option gets a one-line message and exit status 2.
 */
package io.ralraro.ralraro.linter.cli

import kotlin.system.exitProcess

fun main(args: Array<String>) {
    exitProcess(run(args))
}

fun run(args: Array<String>): Int {
    JULForwarder.forward()
    for (arg in args) {
        when (arg) {
            "--version" -> println(VersionInfo.describe())
            else -> {
                System.err.println("ralraro-linter: unknown option: $arg")
                return 2
            }
        }
    }
    return 0
}
