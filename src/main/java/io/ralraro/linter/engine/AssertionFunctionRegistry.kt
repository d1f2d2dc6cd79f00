/*
 * Runs named plugin assertions over a batch of inputs. It checks whether the resolved config knows
 * the assertion, then sends one request per input to the JavaScript plugin bridge in a single
 * call. It maps each returned failure back to its input by index.
 */
package io.ralraro.linter.engine

import io.ralraro.linter.config.ResolvedLintConfig
import io.ralraro.linter.plugin.JavaScriptPluginBridge
import io.ralraro.linter.plugin.PluginAssertionRequest

class AssertionFunctionRegistry {
    fun hasAssertion(assertionName: String, config: ResolvedLintConfig): Boolean {
        return config.hasPluginAssertion(assertionName)
    }

    fun evaluate(
        assertionName: String,
        options: Map<String, Any>,
        inputs: List<AssertionInput>,
        config: ResolvedLintConfig,
    ): List<AssertionFailure> {
        // With no inputs the bridge is never called.
        if (inputs.isEmpty()) {
            return emptyList()
        }

        // Each request carries the value, the shared options, the source's absolute reference and
        // the pointer; a null pointer is sent as an empty string.
        val requests = inputs.map { input ->
            PluginAssertionRequest(
                input.value,
                options,
                input.location.source.absoluteRef,
                input.location.pointer.orEmpty(),
            )
        }
        val failures = JavaScriptPluginBridge.evaluateAssertions(assertionName, requests, config).failures
        // Sorting by index keeps failures in input order; one input may produce several failures.
        return failures.sortedBy { it.index }.map { failure ->
            val input = inputs[failure.index]
            // The input's own location is passed to locationOr for use when the failure does not
            // supply one.
            AssertionFailure(
                location = failure.locationOr(input.location),
                message = failure.message,
            )
        }
    }
}
