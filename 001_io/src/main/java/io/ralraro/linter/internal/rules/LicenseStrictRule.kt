/*
 * Checks that an existing license object actually identifies a license. For OpenAPI 3.1 and 3.2, a
 * non-blank url or identifier is enough; for any other version, only a non-blank url counts. It
 * reads the license by pointer in check rather than visiting nodes, and it returns early when no
 * license object exists, so the missing-license case is left to InfoLicenseRule. The document
 * version is read twice: once to judge validity and once to choose a message naming the accepted
 * fields.
 */
package io.ralraro.linter.internal.rules

import io.ralraro.linter.internal.api.LintContext
import io.ralraro.linter.internal.api.LintLevel
import io.ralraro.linter.internal.api.LintRule
import io.ralraro.linter.internal.api.RuleGroup
import io.ralraro.linter.internal.api.SpecSection
import io.ralraro.linter.internal.config.OpenApiVersion
import io.ralraro.linter.internal.model.LintSeverity
import io.ralraro.linter.internal.model.RuleConfig
import io.ralraro.linter.internal.model.RuleMaturityLevel
import io.ralraro.linter.internal.model.SourceLocation

class LicenseStrictRule : LintRule {
    override val id: String = "info-license-strict"
    override val maturity: RuleMaturityLevel = RuleMaturityLevel.platinum
    override val category: SpecSection = SpecSection.METADATA
    override val section: RuleGroup = RuleGroup.R

    override fun configFor(level: LintLevel): RuleConfig = when (level) {
        LintLevel.STARTER, LintLevel.LENIENT -> RuleConfig.SeverityOnly(LintSeverity.off)
        LintLevel.RECOMMENDED, LintLevel.STRICT -> RuleConfig.SeverityOnly(LintSeverity.warn)
        LintLevel.COMPLETE -> RuleConfig.SeverityOnly(LintSeverity.error)
    }

    override fun check(context: LintContext, config: RuleConfig) {
        // A license that is absent or is not an object, such as a plain string, ends the check
        // with no finding.
        val license = context.openApiJson.nodeAt("#/info/license")?.takeIf { it.isObject } ?: return
        // The url must be a JSON string with non-whitespace text, so a number or whitespace-only
        // text does not count.
        val hasUrl = license.path("url").let { it.isTextual && it.asText().isNotBlank() }
        // For example, a license with only an identifier and no url passes on 3.1 but fails on any
        // version handled by the else branch.
        val hasValidLicense = when (context.source.document.version) {
            OpenApiVersion.OAS3_1, OpenApiVersion.OAS3_2 -> {
                val hasIdentifier = license.path("identifier").let { it.isTextual && it.asText().isNotBlank() }
                hasUrl || hasIdentifier
            }
            else -> {
                hasUrl
            }
        }
        if (!hasValidLicense) {
            // This when mirrors the branches above, so the message lists exactly the fields the
            // version accepts.
            val message = when (context.source.document.version) {
                OpenApiVersion.OAS3_1, OpenApiVersion.OAS3_2 ->
                    "License object should contain one of the fields: `url`, `identifier`."
                else ->
                    "License object should contain `url` field."
            }
            // The location is the fixed pointer #/info/license, because this rule has no visitor
            // context to derive one from.
            context.report(
                ruleId = id,
                config = config,
                message = message,
                location = SourceLocation(context.source.document.fileName, "#/info/license")
            )
        }
    }
}
