/*
 * Holds one example validation failure; prependSegment builds its path from the inside outward,
 * and resolve turns that path into a SourceLocation.
 */
package io.ralraro.linter.internal.ast

import io.ralraro.linter.internal.model.SourceLocation

data class ExampleValidationIssue(
    val path: List<String> = emptyList(),
    val message: String,
    val validationErrored: Boolean = false,
    val reportAtSchema: Boolean = false,
) {
    /**
     * Puts the segment first, so prepending "b" to the path ["a"] gives ["b", "a"].
     */
    fun prependSegment(segment: String): ExampleValidationIssue = copy(path = listOf(segment) + path)

    // Numeric segments are tried as indices first, falling back to a named child.
    fun resolve(location: SourceLocation): SourceLocation {
        return path.fold(location) { current, segment ->
            segment.toIntOrNull()?.let(current::child) ?: current.child(segment)
        }
    }
}
