/*
 * Holds one lint finding. phaseOrder, which defaults to 2, and emissionOrder are read by code but
 * left out of Jackson JSON output by @get:JsonIgnore.
 */
package io.ralraro.linter.model

import com.fasterxml.jackson.annotation.JsonIgnore

data class LintProblem(
    val ruleId: String,
    val severity: LintSeverity,
    val message: String,
    val location: List<SourceLocation>,
    val suggest: List<String> = emptyList(),
    val from: SourceLocation? = null,
    val reference: String? = null,
    val ignored: Boolean = false,
    @get:JsonIgnore val phaseOrder: Int = 2,
    @get:JsonIgnore val emissionOrder: Int? = null,
)
