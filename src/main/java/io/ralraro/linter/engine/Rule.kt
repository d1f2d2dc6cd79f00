/*
 * Contract for a lint rule: an id, an input mode defaulting to RAW_NODE, and evaluate.
 */
package io.ralraro.linter.engine

import io.ralraro.linter.model.RuleConfig

interface Rule {
    val id: String
    val inputMode: RuleInputMode
        get() = RuleInputMode.RAW_NODE

    fun evaluate(context: LintContext, config: RuleConfig)
}
