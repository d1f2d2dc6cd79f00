/*
 * With no arguments, a NodeSpec is an OBJECT with no properties and no itemType or valueType.
 */
package io.ralraro.linter.internal.parsed

data class NodeSpec(
    val kind: NodeKind = NodeKind.OBJECT,
    val properties: Map<String, PropertySpec> = emptyMap(),
    val itemType: String? = null,
    val valueType: String? = null
)
