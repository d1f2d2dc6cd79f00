/*
 * Six maturity levels, lowest first; their declared order sets each ordinal.
 */
package io.ralraro.linter.internal.model

enum class RuleMaturityLevel(val displayName: String) {
    non_compliant("Non compliant"),
    baseline("Baseline"),
    bronze("Bronze"),
    silver("Silver"),
    gold("Gold"),
    platinum("Platinum")
}
