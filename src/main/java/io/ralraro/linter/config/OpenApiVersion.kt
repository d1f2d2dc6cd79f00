/*
 * Enumerates four OpenAPI versions, matching the oas2, oas3_0, oas3_1 and oas3_2 configuration
 * sections.
 */
package io.ralraro.linter.config

enum class OpenApiVersion {
    OAS2,
    OAS3_0,
    OAS3_1,
    OAS3_2
}
