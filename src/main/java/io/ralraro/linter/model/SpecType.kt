/*
 * The specification formats the linter names: OpenAPI, AsyncAPI and GraphQL.
 */
package io.ralraro.linter.model

enum class SpecType {
    OPENAPI,
    ASYNCAPI,
    GRAPHQL,
}
