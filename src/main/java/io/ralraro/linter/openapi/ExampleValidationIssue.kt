/*
 * Records a validation message with a path of segments, which prepend grows at the front and at
 * resolves into a child SourceLocation.
 */
package io.ralraro.linter.openapi

import io.ralraro.linter.model.SourceLocation

data class ExampleValidationIssue(
    val path: List<String> = emptyList(),
    val message: String,
    val validationErrored: Boolean = false,
    val reportAtSchema: Boolean = false,
) {
    fun prepend(segment: String): ExampleValidationIssue {
        return copy(path = listOf(segment) + path)
    }

    fun at(baseLocation: SourceLocation): SourceLocation {
        var current = baseLocation
        for (segment in path) {
            val index = segment.toIntOrNull()
            // A numeric segment such as "2" is tried as an index first, and falls back to the name
            // "2" when child(index) returns null.
            current = if (index != null) current.child(index) ?: current.child(segment) else current.child(segment)
        }
        return current
    }
}
