/*
 * Checks the API's `info.title` against a fixed set of allowed characters, and reports from the
 * lenient level upward. `check` resolves the title by JSON pointer and returns quietly when it is
 * absent, not a string, blank or matching. Any other title produces a single report tied to the
 * title's pointer in the root source.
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

internal class ApiTitleRule : LintRule {
    private companion object {
        /**
         * The pattern is anchored at both ends and needs at least one character. "Pet Store v1.2"
         * passes, but "Pet_Store" and "Pets (Beta)" fail, because underscores and parentheses are
         * not in the set.
         */
        val titlePattern: Regex = "^[A-Za-z0-9 .-]+$".toRegex()
    }

    override val ruleId: String = "api-title"
    override val maturity: RuleMaturityLevel = RuleMaturityLevel.gold
    override val section: SpecSection = SpecSection.METADATA
    override val group: RuleGroup = RuleGroup.C

    override fun configFor(level: LintLevel): RuleConfig =
        when (level) {
            LintLevel.STARTER -> RuleConfig.SeverityOnly(LintSeverity.off)
            LintLevel.LENIENT,
            LintLevel.RECOMMENDED,
            LintLevel.STRICT,
            LintLevel.COMPLETE,
            -> RuleConfig.SeverityOnly(LintSeverity.error)
        }

    override fun check(context: LintContext, config: RuleConfig) {
        // A document without a title produces no report from this rule.
        val title = context.document.resolvePointer("#/info/title") ?: return
        // Only non-blank textual titles are checked against the pattern.
        if (!title.isTextual || title.asText().isBlank() || title.asText().matches(titlePattern)) {
            return
        }
        context.report(
            ruleId,
            config,
            "API title should use only letters, numbers, spaces, hyphens and periods.",
            SourceLocation(context.document.source.absoluteRef, "#/info/title"),
        )
    }
}
