/*
 * Copies a fixed list of bundled .cjs scripts from the classpath into one new temporary directory
 * on the first call, then returns the entry script's path. Later calls skip extraction and reuse
 * that directory.
 */
package io.ralraro.linter.plugin

import java.io.BufferedReader
import java.io.File
import java.nio.file.Files
import java.nio.file.Path

internal object BridgeScriptFile {
    /**
     * Every name here is written into the same directory as the entry script.
     */
    private val scriptResourceNames = listOf(
        "js-plugin-bridge.cjs",
        "js-plugin-bridge-common.cjs",
        "js-plugin-loader.cjs",
        "js-openapi-manifest.cjs",
        "js-openapi-node-index.cjs",
        "js-openapi-configurable-rules.cjs",
        "js-openapi-plugin-runtime.cjs",
        "js-plugin-assertions.cjs"
    )

    // Directory the bundled scripts were extracted to; reused on later calls.
    private var extractionDirectory: Path? = null

    fun path(): Path {
        extractionDirectory?.let { extractedDirectory -> return extractedDirectory.resolve("js-plugin-bridge.cjs") }

        val extractedDirectory = Files.createTempDirectory("ralraro-linter-plugin-bridge")
        // If a resource is missing, the error stops extraction partway, and the directory is never
        // recorded, so the next call creates a fresh one.
        scriptResourceNames.forEach { scriptName ->
            val script = JavaScriptPluginBridge::class.java.classLoader.getResourceAsStream(scriptName)
                ?.bufferedReader()
                ?.use(BufferedReader::readText)
                ?: error("Unable to load $scriptName from resources.")
            val extractedFile = extractedDirectory.resolve(scriptName)

            Files.writeString(
                extractedFile,
                script
            )
            File(extractedFile.toUri()).setExecutable(true)
        }
        // This is set only once every script has been written.
        extractionDirectory = extractedDirectory

        return extractedDirectory.resolve("js-plugin-bridge.cjs")
    }
}
