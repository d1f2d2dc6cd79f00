/*
 * A plain record of one failed assertion: where it failed and an optional message.
 */
package io.ralraro.linter.engine

import io.ralraro.linter.model.SourceLocation

data class AssertionFailure(
    val location: SourceLocation,
    val message: String?,
)
