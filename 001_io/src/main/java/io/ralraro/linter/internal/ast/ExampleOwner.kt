/*
 * Names the three kinds of element that can own examples.
 */
package io.ralraro.linter.internal.ast

enum class ExampleOwner {
    PARAMETER,
    REQUEST_BODY,
    RESPONSE,
}
