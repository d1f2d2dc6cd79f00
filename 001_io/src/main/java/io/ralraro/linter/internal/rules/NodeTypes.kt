/*
 * Maps Jackson nodes to JSON Schema type names, and to short display strings for rule messages.
 */
package io.ralraro.linter.internal.rules

import com.fasterxml.jackson.databind.JsonNode

internal object NodeTypes {
    fun typeOf(node: JsonNode): String {
        return when {
            node.isNull -> "null"
            node.isTextual -> "string"
            node.isBoolean -> "boolean"
            // Integral checks come first, so 3 is "integer" while 3.0 is "number".
            node.isIntegralNumber -> "integer"
            node.isFloatingPointNumber || node.isBigDecimal -> "number"
            node.isArray -> "array"
            node.isObject -> "object"
            else -> "object"
        }
    }

    fun describeValue(node: JsonNode): String {
        return when {
            node.isNull -> "null"
            // Text is shown without quotes, and any other value is shown as its JSON text.
            node.isTextual -> node.asText()
            else -> node.toString()
        }
    }
}
