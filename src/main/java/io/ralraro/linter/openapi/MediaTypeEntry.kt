/*
 * Bundles one named media type with its owner kind and source location.
 */
package io.ralraro.linter.openapi

import io.ralraro.linter.model.SourceLocation
import io.swagger.v3.oas.models.media.MediaType

data class MediaTypeEntry(
    val owner: MediaTypeOwner,
    val mediaTypeName: String,
    val mediaType: MediaType,
    val location: SourceLocation,
)
