/*
 * Defines the path-parameters-defined rule by passing its id to PathTemplateRule.
 */
package io.ralraro.linter.internal.rules

class PathParametersDefinedRule : PathTemplateRule("path-parameters-defined")
