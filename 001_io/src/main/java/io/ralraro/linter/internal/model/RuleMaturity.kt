/*
 * Maps a maturity level to its reported level or to the one below it: gold steps to silver,
 * non_compliant stays.
 */
package io.ralraro.linter.internal.model

fun RuleMaturityLevel.reportedLevel(): RuleMaturityLevel = this

// One level below this one, never lower than the first level.
fun RuleMaturityLevel.previousReportedLevel(): RuleMaturityLevel = RuleMaturityLevel.entries[(ordinal - 1).coerceAtLeast(0)]
