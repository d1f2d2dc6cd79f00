/*
 * Input modes a Rule may declare; RAW_NODE is the default.
 */
package io.ralraro.linter.engine

enum class RuleInputMode {
    RAW_NODE,
    RAW_WITH_REFS,
    RAW_WITH_SCHEMA_VALIDATION,
}
