/*
 * Lists six maturity levels; ordinals follow declaration order, starting at non_compliant.
 */
package io.ralraro.linter.internal.model

enum class ReportedMaturityLevel {
    non_compliant,
    baseline,
    bronze,
    silver,
    gold,
    platinum
}
