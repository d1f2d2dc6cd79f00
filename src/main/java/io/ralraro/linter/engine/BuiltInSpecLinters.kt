/*
 * Supplies the fixed list of spec linters, currently just the OpenAPI one.
 */
package io.ralraro.linter.engine

import io.ralraro.linter.openapi.OpenApiSpecLinter

object BuiltInSpecLinters {
    fun all(): List<SpecLinter> {
        return listOf(OpenApiSpecLinter())
    }
}
