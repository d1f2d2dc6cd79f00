/*
 * Wraps a visitor with enter/leave priorities and registration order.
 */
package io.ralraro.linter.openapi

data class PrioritizedOpenApiAstVisitor(
    val enterPriority: Int,
    val leavePriority: Int,
    val registrationOrder: Int,
    val visitor: OpenApiAstVisitor,
)
