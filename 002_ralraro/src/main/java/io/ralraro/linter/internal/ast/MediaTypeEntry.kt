/*
 * Ties a swagger MediaType and its content-type name to its owner kind and its source location.
 */
package io.ralraro.linter.internal.ast

import io.ralraro.linter.internal.model.SourceLocation
import io.swagger.v3.oas.models.media.MediaType

data class MediaTypeEntry(
    val owner: ExampleOwner,
    val mediaTypeName: String,
    val mediaType: MediaType,
    val location: SourceLocation
)
