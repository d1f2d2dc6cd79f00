/*
 * Marks an OperationEntry's source; entries default to PATH, otherwise WEBHOOK.
 */
package io.ralraro.linter.engine

enum class OperationKind {
    PATH,
    WEBHOOK,
}
