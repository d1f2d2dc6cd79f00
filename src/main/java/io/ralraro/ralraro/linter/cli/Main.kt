/*
 * Command-line start of the linter. It forwards java.util.logging to SLF4J first, then lints each
 * target (a spec file or an API alias name from the config; with none, every alias) and prints
 * the result in the chosen format, or lints a config file, or prints the version. Exit status: 1 when there are errors,
 * 2 for a usage fault, a missing file or any other failure (one line, no stack trace).
 */
package io.ralraro.ralraro.linter.cli

import io.ralraro.linter.api.RalraroLinter
import io.ralraro.linter.model.OutputFormat
import java.nio.file.Files
import java.nio.file.Path
import kotlin.system.exitProcess

private const val USAGE =
    "usage: ralraro-linter [--config FILE] [--extends NAME]... [--format FORMAT] TARGET... | --lint-config FILE | --version"

fun main(args: Array<String>) {
    exitProcess(run(args))
}

fun run(args: Array<String>): Int {
    JULForwarder.forward()
    try {
        var configPath: String? = null
        var lintConfigPath: String? = null
        var format = OutputFormat.stylish
        val extends = mutableListOf<String>()
        val targets = mutableListOf<String>()
        var index = 0
        fun value(option: String): String = args.getOrNull(++index) ?: error("$option needs a value")
        while (index < args.size) {
            when (val arg = args[index]) {
                "--version" -> println(VersionInfo.describe())
                "--config" -> configPath = value(arg)
                "--extends" -> extends += value(arg)
                "--lint-config" -> lintConfigPath = value(arg)
                "--format" -> format = value(arg).let { name ->
                    OutputFormat.entries.firstOrNull { it.name == name }
                        ?: error("unknown format: $name (one of ${OutputFormat.entries.joinToString()})")
                }
                else -> if (arg.startsWith("-")) error("unknown option: $arg") else targets += arg
            }
            index++
        }
        if (lintConfigPath != null) {
            val problems = RalraroLinter.lintConfig(lintConfigPath).problems
            problems.forEach(::println)
            println(if (problems.isEmpty()) "$lintConfigPath: no problems" else "$lintConfigPath: ${problems.size} problem(s)")
            if (targets.isEmpty()) return if (problems.isEmpty()) 0 else 1
        }
        if (targets.isEmpty() && "--version" in args) return 0
        val config = RalraroLinter.loadConfig(configPath, extends.ifEmpty { null })
        var errors = 0
        // With no target given, the config's API aliases are linted.
        for (target in targets.ifEmpty { config.configuredTargets() }.ifEmpty { error(USAGE) }) {
            require(Files.exists(Path.of(config.resolveTarget(target)))) { "no such file or API alias: $target" }
            val result = RalraroLinter.lintFile(target, config)
            println(ReportFormatter.format(result, format))
            errors += result.totals.errors
        }
        return if (errors > 0) 1 else 0
    } catch (e: Exception) {
        System.err.println("ralraro-linter: ${e.message ?: e.javaClass.simpleName}")
        return 2
    } finally {
        RalraroLinter.close()
    }
}
