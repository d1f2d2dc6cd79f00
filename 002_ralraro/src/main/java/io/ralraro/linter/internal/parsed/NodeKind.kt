/*
 * Lists the shapes a NodeSpec can take; OBJECT is the NodeSpec default.
 */
package io.ralraro.linter.internal.parsed

enum class NodeKind {
    OBJECT,
    LIST,
    MAP,
    PATHS,
    SCHEMA_OR_BOOLEAN
}
