/*
 * Lists specification kinds as an enum whose only constant is OPENAPI.
 */
package io.ralraro.linter.internal.model

enum class SpecType { OPENAPI }
