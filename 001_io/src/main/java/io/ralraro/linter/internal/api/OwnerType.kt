/*
 * Marks whether a parameter belongs to a path item or operation.
 */
package io.ralraro.linter.internal.api

internal enum class OwnerType {
    PATH_ITEM,
    OPERATION,
}
