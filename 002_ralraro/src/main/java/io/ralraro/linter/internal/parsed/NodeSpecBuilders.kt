/*
 * Each builder fills only the NodeSpec fields its kind uses, such as itemType for LIST or
 * valueType for MAP.
 */
package io.ralraro.linter.internal.parsed

/**
 * linkedMapOf keeps properties in argument order; if a name is repeated, it keeps its first
 * position but takes the last value.
 */
fun objectSpec(vararg pairs: Pair<String, PropertySpec>): NodeSpec {
    return NodeSpec(properties = linkedMapOf(*pairs))
}

/**
 * Inside this package, a call such as listOf("x") resolves here before the standard library's
 * listOf and returns a NodeSpec.
 */
fun listOf(itemType: String): NodeSpec {
    return NodeSpec(kind = NodeKind.LIST, itemType = itemType)
}

fun mapOf(valueType: String): NodeSpec {
    return NodeSpec(kind = NodeKind.MAP, valueType = valueType)
}

fun paths(): NodeSpec {
    return NodeSpec(kind = NodeKind.PATHS)
}

fun typeRef(type: String): PropertySpec = NamedType(type)

fun any(): PropertySpec = AnySpec

fun schemaOrBoolean(): NodeSpec {
    return NodeSpec(kind = NodeKind.SCHEMA_OR_BOOLEAN)
}
