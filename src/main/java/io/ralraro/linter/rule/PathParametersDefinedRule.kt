/*
 * Passes the id "path-parameters-defined" to the abstract path-parameters base rule.
 */
package io.ralraro.linter.rule

class PathParametersDefinedRule : AbstractPathParametersDefinedRule("path-parameters-defined")
