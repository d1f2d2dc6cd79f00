/*
 * Dispatches one visit context to a list of prioritized nodes, entering them in list order and
 * leaving them by priority.
 */
package io.ralraro.linter.internal.ast

class OrderedDispatcher(
    private val steps: List<PrioritizedNode>
) : OpenApiAstVisitor {
    override fun enter(context: OpenApiAstVisitContext) = steps.forEach { it.visitor.enter(context) }

    /**
     * sortedWith is stable, so nodes of equal priority leave in list order.
     */
    override fun leave(context: OpenApiAstVisitContext) = steps.sortedWith(PriorityComparator()).forEach { it.visitor.leave(context) }

    // Orders nodes by descending priority.
    class PriorityComparator : Comparator<PrioritizedNode> {
        override fun compare(a: PrioritizedNode, b: PrioritizedNode): Int = b.priority.compareTo(a.priority)
    }
}
