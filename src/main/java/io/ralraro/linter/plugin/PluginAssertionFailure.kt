/*
 * Jackson-bound assertion failure from a plugin, keyed by index; locationOr turns its source and
 * pointer into a SourceLocation, filling gaps from a caller-supplied default.
 */
package io.ralraro.linter.plugin

import com.fasterxml.jackson.annotation.JsonIgnoreProperties
import com.fasterxml.jackson.annotation.JsonProperty
import io.ralraro.linter.model.SourceLocation
import io.ralraro.linter.model.SourceRef

@JsonIgnoreProperties(ignoreUnknown = true)
internal data class PluginAssertionFailure(
    @JsonProperty("index") val index: Int,
    @JsonProperty("message") val message: String? = null,
    @JsonProperty("source") val source: String,
    @JsonProperty("pointer") val pointer: String? = null,
) {
    fun locationOr(defaultLocation: SourceLocation): SourceLocation {
        // A blank or whitespace-only source takes the default's absolute reference, while a null
        // pointer takes the default pointer; each field falls back on its own.
        val source = source.ifBlank { defaultLocation.source.absoluteRef }
        val pointer = pointer ?: defaultLocation.pointer
        return SourceLocation(SourceRef(source), pointer)
    }
}
