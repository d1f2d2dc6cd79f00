/*
 * Holds prioritized nodes and passes a visitor to each node's traversable, either in list order or
 * highest priority first.
 */
package io.ralraro.linter.internal.ast

class EntryGroup(private val items: List<PrioritizedNode>): Traversable {
    override fun accept(visitor: Visitor) {
        for (item in items) {
            item.traversable.accept(visitor)
        }
    }

    override fun acceptSorted(visitor: Visitor) {
        // sortedWith returns a new stable-sorted list, so items stays unchanged and equal
        // priorities keep their list order; priorities 1, 3, 2 are visited as 3, 2, 1.
        for (item in items.sortedWith(PriorityComparator())) {
            // Calls acceptSorted rather than accept, so children are also asked for sorted order.
            item.traversable.acceptSorted(visitor)
        }
    }

    // Orders nodes by descending priority
    class PriorityComparator: Comparator<PrioritizedNode> {
        override fun compare(a: PrioritizedNode, b: PrioritizedNode): Int = b.priority compareTo a.priority
    }
}
