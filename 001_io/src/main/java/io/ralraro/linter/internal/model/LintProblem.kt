/*
 * Holds one lint finding with its rule id, severity, message and source locations; optional fields
 * default to null, empty or false.
 */
package io.ralraro.linter.internal.model

import com.fasterxml.jackson.annotation.JsonIgnore

data class LintProblem(
    val ruleId: String,
    val severity: LintSeverity,
    val message: String,
    val location: List<SourceLocation>,
    val type: String? = null,
    val suggest: List<String> = emptyList(),
    val from: SourceLocation? = null,
    val reference: String? = null,
    val requiredForMaturity: RuleMaturityLevel? = null,
    val ignored: Boolean = false,
    @get:JsonIgnore val phaseOrder: Int = 2,
    @get:JsonIgnore val emissionOrder: Int? = null,
)
