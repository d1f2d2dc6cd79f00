/*
 * Checks that the spec's info.contact object carries non-blank name, email and url strings. A
 * missing contact is accepted silently. A contact that is not an object gets a single report at
 * the contact pointer. Otherwise each missing or blank field gets its own report, up to three in
 * all.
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

class ContactInformationRule : LintRule {
    override val ruleId: String = "contact-information"
    override val maturity: RuleMaturityLevel = RuleMaturityLevel.gold
    override val category: SpecSection = SpecSection.METADATA
    override val code: RuleGroup = RuleGroup.C

    /**
     * Off only at STARTER; every other level reports as an error.
     */
    override fun configFor(level: LintLevel): RuleConfig {
        return when (level) {
            LintLevel.STARTER -> RuleConfig.SeverityOnly(severity = LintSeverity.off)
            LintLevel.LENIENT -> RuleConfig.SeverityOnly(severity = LintSeverity.error)
            LintLevel.RECOMMENDED -> RuleConfig.SeverityOnly(severity = LintSeverity.error)
            LintLevel.STRICT -> RuleConfig.SeverityOnly(severity = LintSeverity.error)
            LintLevel.COMPLETE -> RuleConfig.SeverityOnly(severity = LintSeverity.error)
        }
    }

    override fun check(context: LintContext, config: RuleConfig) {
        val sourceRef = context.parsedSpec.source.absoluteRef
        // With no contact node there is nothing to check, so an absent contact is never reported
        // here.
        val contact = context.parsedSpec.nodeAt("#/info/contact") ?: return
        if (!contact.isObject) {
            RuleReporter.report(
                context = context,
                ruleId = ruleId,
                config = config,
                message = "Contact object should define `name`, `email` and `url`.",
                location = SourceLocation(sourceRef, "#/info/contact")
            )
            // Returns so that the per-field checks, which need an object, do not add further
            // reports.
            return
        }

        listOf("name", "email", "url").forEach { key ->
            val value = contact.path(key)
            // An absent key, a non-string value such as a number, and a whitespace-only string all
            // fail this test.
            if (!value.isTextual || value.asText().isBlank()) {
                RuleReporter.report(
                    context = context,
                    ruleId = ruleId,
                    config = config,
                    message = "Contact object should define `$key`.",
                    SourceLocation(sourceRef, "#/info/contact/$key")
                )
            }
        }
    }
}
