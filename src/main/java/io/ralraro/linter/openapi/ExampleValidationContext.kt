/*
 * Labels example validation as neutral, request or response.
 */
package io.ralraro.linter.openapi

enum class ExampleValidationContext {
    NEUTRAL,
    REQUEST,
    RESPONSE,
}
