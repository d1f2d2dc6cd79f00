/*
 * Enumerates three directions: neutral, request and response.
 */
package io.ralraro.linter.internal.ast

enum class Direction { NEUTRAL, REQUEST, RESPONSE }
