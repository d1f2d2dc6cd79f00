/*
 * Says whether a ParameterEntry belongs to a path item or operation.
 */
package io.ralraro.linter.engine

enum class ParameterOwnerType {
    PATH_ITEM,
    OPERATION,
}
