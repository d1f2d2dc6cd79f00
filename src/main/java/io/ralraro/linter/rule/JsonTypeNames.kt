/*
 * Helpers for the enum check: jsonTypeName maps a Jackson node to a JSON Schema type name, and
 * valueText renders a value for messages, with text shown without quotes.
 */
package io.ralraro.linter.rule

import com.fasterxml.jackson.databind.JsonNode

internal fun jsonTypeName(node: JsonNode): String =
    when {
        node.isNull -> "null"
        node.isTextual -> "string"
        node.isBoolean -> "boolean"
        // Integral numbers are tested first, so 3 becomes "integer" and 3.5 becomes "number".
        node.isIntegralNumber -> "integer"
        node.isFloatingPointNumber || node.isBigDecimal -> "number"
        node.isArray -> "array"
        node.isObject -> "object"
        else -> "object"
    }

internal fun valueText(node: JsonNode): String =
    if (node.isNull) "null" else if (node.isTextual) node.asText() else node.toString()
