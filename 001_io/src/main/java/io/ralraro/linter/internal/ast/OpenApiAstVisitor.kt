/*
 * Callbacks for walking the OpenAPI tree; both default to doing nothing.
 */
package io.ralraro.linter.internal.ast

interface OpenApiAstVisitor {
    fun enter(context: OpenApiAstVisitContext) {}

    fun leave(context: OpenApiAstVisitContext) {}
}
