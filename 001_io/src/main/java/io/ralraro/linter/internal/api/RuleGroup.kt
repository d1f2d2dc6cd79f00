/*
 * Declares the rule groups as plain constants with no attached behaviour.
 */
package io.ralraro.linter.internal.api

enum class RuleGroup { C, R, S, V, Ralraro }
