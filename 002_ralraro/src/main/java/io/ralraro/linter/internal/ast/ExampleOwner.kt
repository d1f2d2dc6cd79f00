/*
 * Kinds of spec element that can own a MediaTypeEntry's examples.
 */
package io.ralraro.linter.internal.ast

enum class ExampleOwner {
    PARAMETER,
    REQUEST_BODY,
    RESPONSE
}
