/*
 * Names spec sections; printing one yields its lowercase name, e.g. security.
 */
package io.ralraro.linter.internal.api

enum class SpecSection {
    METADATA,
    PARAMETERS,
    OPERATIONS,
    SECURITY,
    SCHEMA,
    EXAMPLES;

    override fun toString(): String = name.lowercase()
}
