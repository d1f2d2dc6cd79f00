/*
 * Checks that the document's info object has a non-blank title and a non-blank description. When
 * info is an object, each missing field gets its own finding and the method returns. When info is
 * absent or not an object, one combined finding is made at #/info instead.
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

class ApiInfoTitleDescriptionRule : LintRule {
    override val ruleId: String = "api-info-title-description"
    override val maturity: RuleMaturityLevel = RuleMaturityLevel.gold
    override val category: SpecSection = SpecSection.METADATA
    override val scope: RuleGroup = RuleGroup.C

    /**
     * The rule gives an error at every level except STARTER, where it is off.
     */
    override fun configFor(level: LintLevel): RuleConfig = when (level) {
        LintLevel.STARTER -> RuleConfig.SeverityOnly(LintSeverity.off)
        LintLevel.LENIENT -> RuleConfig.SeverityOnly(LintSeverity.error)
        LintLevel.RECOMMENDED -> RuleConfig.SeverityOnly(LintSeverity.error)
        LintLevel.STRICT -> RuleConfig.SeverityOnly(LintSeverity.error)
        LintLevel.COMPLETE -> RuleConfig.SeverityOnly(LintSeverity.error)
    }

    override fun lint(context: LintContext, config: RuleConfig) {
        val sourceFileName = context.document.source.fileName
        val infoNode = context.document.nodeAt("#/info")
        if (infoNode != null && infoNode.isObject) {
            val titleNode = infoNode.path("title")
            // A title must be a string with non-whitespace text, so a number, an empty string or "
            // " is each reported.
            if (!(titleNode.isTextual && titleNode.asText().isNotBlank())) {
                RuleReporter.reportDocumentIssue(
                    context = context,
                    ruleId = ruleId,
                    config = config,
                    message = "Info object should contain `title` field.",
                    location = SourceLocation(sourceFileName, "#/info/title")
                )
            }

            val descriptionNode = infoNode.path("description")
            // For info {title: "Pets", description: ""}, only this description finding is made, at
            // #/info/description.
            if (!(descriptionNode.isTextual && descriptionNode.asText().isNotBlank())) {
                RuleReporter.reportDocumentIssue(
                    context = context,
                    ruleId = ruleId,
                    config = config,
                    message = "Info object should contain `description` field.",
                    location = SourceLocation(sourceFileName, "#/info/description")
                )
            }
            // Returning here stops the combined finding below from also firing when info is an
            // object.
            return
        }

        // This is reached when nodeAt finds no info node, or finds one that is not an object, such
        // as a string.
        RuleReporter.reportDocumentIssue(
            context = context,
            ruleId = ruleId,
            config = config,
            message = "Info object should contain `title` and `description` fields.",
            location = SourceLocation(sourceFileName, "#/info")
        )
    }
}
