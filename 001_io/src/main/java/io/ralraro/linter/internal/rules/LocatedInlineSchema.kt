/*
 * Pairs an inline swagger Schema with the SourceLocation where it sits.
 */
package io.ralraro.linter.internal.rules

import io.ralraro.linter.internal.model.SourceLocation
import io.swagger.v3.oas.models.media.Schema

internal data class LocatedInlineSchema(
    val schema: Schema<out Any?>,
    val location: SourceLocation
)
