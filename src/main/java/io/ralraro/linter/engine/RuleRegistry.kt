/*
 * Supplies a list of rules; OpenApiRuleRegistry is one implementation.
 */
package io.ralraro.linter.engine

interface RuleRegistry {
    fun rules(): List<Rule>
}
