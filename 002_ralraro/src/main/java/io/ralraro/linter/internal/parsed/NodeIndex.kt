/*
 * Keeps indexed nodes both as one flat list and grouped by type name.
 */
package io.ralraro.linter.internal.parsed

internal data class NodeIndex(
    val nodes: List<IndexedNode>,
    val nodesByType: Map<String, List<IndexedNode>>
)
