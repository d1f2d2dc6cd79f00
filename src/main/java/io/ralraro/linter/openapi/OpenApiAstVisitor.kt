/*
 * Hooks called before and after a node's children; both default to doing nothing.
 */
package io.ralraro.linter.openapi

interface OpenApiAstVisitor {
    fun enter(context: OpenApiAstVisitContext) = Unit

    fun leave(context: OpenApiAstVisitContext) = Unit
}
