/*
 * Tags an example as neutral or tied to the request or response side.
 */
package io.ralraro.linter.internal.ast

enum class ExampleDirection {
    NEUTRAL,
    REQUEST,
    RESPONSE
}
