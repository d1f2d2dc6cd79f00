/*
 * Names what holds a media type: parameter, request body or response.
 */
package io.ralraro.linter.openapi

enum class MediaTypeOwner {
    PARAMETER,
    REQUEST_BODY,
    RESPONSE,
}
