/*
 * Carries one configurable lint rule after parsing: its severity, optional message and reference,
 * fix lines, subject, must conditions, when clauses and an Int declarationOrder.
 */
package io.ralraro.linter.internal.parsed

import io.ralraro.linter.internal.model.LintSeverity

internal data class ParsedConfigurableRule(
    val ruleId: String,
    val severity: LintSeverity,
    val message: String?,
    val reference: String?,
    val fix: List<String>,
    val on: ParsedSubject,
    val must: Map<String, Any>,
    val whenClauses: List<ParsedWhenClause>,
    val declarationOrder: Int
)
