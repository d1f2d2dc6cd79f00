/*
 * Wraps one validation issue into a single-element list.
 */
package io.ralraro.linter.openapi

private fun ExampleValidationIssue.toIssueList(): List<ExampleValidationIssue> = listOfNotNull(this)
