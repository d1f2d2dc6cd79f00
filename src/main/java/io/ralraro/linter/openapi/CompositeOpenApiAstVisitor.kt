/*
 * Passes each enter and leave call on to every wrapped visitor: entering follows list order, while
 * leaving runs in descending leavePriority order.
 */
package io.ralraro.linter.openapi

class CompositeOpenApiAstVisitor(
    private val visitors: List<PrioritizedOpenApiAstVisitor>,
) : OpenApiAstVisitor {
    override fun enter(context: OpenApiAstVisitContext) {
        visitors.forEach { prioritizedVisitor ->
            prioritizedVisitor.visitor.enter(context)
        }
    }

    override fun leave(context: OpenApiAstVisitContext) {
        // sortedByDescending is stable, so visitors with equal priority leave in their list order.
        visitors.sortedByDescending { it.leavePriority }
            .forEach { prioritizedVisitor -> prioritizedVisitor.visitor.leave(context) }
    }
}
