/*
 * Flags a specification as incomplete when its root lacks a non-blank openapi string or an info
 * object, or when it has no path other than the two health-check paths. It reads the parsed
 * document directly in check instead of supplying a visitor. Every missing piece is reported
 * together as one finding at the document root.
 */
package io.ralraro.linter.internal.rules

import io.ralraro.linter.internal.api.LintContext
import io.ralraro.linter.internal.api.LintLevel
import io.ralraro.linter.internal.api.LintRule
import io.ralraro.linter.internal.api.RuleGroup
import io.ralraro.linter.internal.api.SpecSection
import io.ralraro.linter.internal.model.LintSeverity
import io.ralraro.linter.internal.model.RuleConfig
import io.ralraro.linter.internal.model.RuleMaturityLevel
import io.ralraro.linter.internal.model.SourceLocation

class IncompleteSpecRule : LintRule {
    override val id: String = "incomplete-spec"
    override val maturity: RuleMaturityLevel = RuleMaturityLevel.baseline
    override val category: SpecSection = SpecSection.METADATA
    override val section: RuleGroup = RuleGroup.C

    /**
     * The rule is off at the starter level and an error at every other level.
     */
    override fun configFor(level: LintLevel): RuleConfig = when (level) {
        LintLevel.STARTER -> RuleConfig.SeverityOnly(LintSeverity.off)
        LintLevel.LENIENT, LintLevel.RECOMMENDED, LintLevel.STRICT, LintLevel.COMPLETE -> RuleConfig.SeverityOnly(
            LintSeverity.error
        )
    }

    override fun check(context: LintContext, config: RuleConfig) {
        val root = context.openApiJson.rootNode()
        // A null root gives null, which orEmpty turns into an empty string, so an absent or
        // whitespace-only openapi value counts as missing.
        val hasOpenapi = root?.path("openapi")?.asText().orEmpty().isNotBlank()
        val hasInfo = root?.path("info")?.isObject == true
        val paths = context.openApiJson.pathEntries()
        val hasPath = paths.isNotEmpty()
        // Health-check endpoints alone do not count as a described API
        val hasOtherThanHealthPaths = paths.any { it.path != "/health" && it.path != "/health/info" }

        // For example, paths holding only /health and /health/info make hasOtherThanHealthPaths
        // false, so a finding is raised even when openapi and info are present.
        if (!hasOpenapi || !hasInfo || !hasPath || !hasOtherThanHealthPaths) {
            // A single report with location "#" covers every failed condition, so the message does
            // not say which one failed.
            context.report(
                ruleId = id,
                config = config,
                message = "API specification must include all required root-level fields (openapi, info, paths).",
                location = SourceLocation(context.source.document.fileName, "#")
            )
        }
    }
}
