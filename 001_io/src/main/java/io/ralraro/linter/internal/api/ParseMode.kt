/*
 * Declares two parse modes as plain constants with no attached behaviour.
 */
package io.ralraro.linter.internal.api

enum class ParseMode { RAW_NODE, RAW_WITH_REFS }
