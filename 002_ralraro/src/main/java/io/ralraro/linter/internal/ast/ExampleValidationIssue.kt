/*
 * Records one example validation problem as a message and a key path; the path can be replayed
 * against a base location to find where to report it.
 */
package io.ralraro.linter.internal.ast

import io.ralraro.linter.internal.model.SourceLocation

internal data class ExampleValidationIssue(
    val path: List<String> = emptyList(),
    val message: String,
    val validationErrored: Boolean = false,
    val reportAtSchema: Boolean = false,
) {
    /**
     * Returns a copy with segment first, leaving this issue unchanged.
     */
    fun prependPathSegment(segment: String): ExampleValidationIssue {
        return copy(path = listOf(segment) + path)
    }

    fun resolveLocation(base: SourceLocation): SourceLocation {
        return path.fold(base) { location, part ->
            val index = part.toIntOrNull()
            // Numeric parts try index lookup first, then a named child, so a part such as "0"
            // resolves in lists and in maps alike.
            if (index != null) location.child(index) ?: location.child(part) else location.child(part)
        }
    }
}
