/*
 * Passes the id "path-params-defined" to the same abstract base rule.
 */
package io.ralraro.linter.rule

class PathParamsDefinedRule : AbstractPathParametersDefinedRule("path-params-defined")
