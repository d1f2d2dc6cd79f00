/*
 * Lint rule that flags a component schema's `id` property when its type is not "string".
 * ComponentExtractor.extract supplies entries from context.spec. Each entry is filtered by the
 * shape of its pointer and then by its type, and any entry that remains is reported at its type
 * child. configFor sets the rule off at STARTER, warn through STRICT, and error at COMPLETE.
 */
package io.ralraro.linter.internal.rules

import io.ralraro.linter.internal.api.LintContext
import io.ralraro.linter.internal.api.LintLevel
import io.ralraro.linter.internal.api.LintRule
import io.ralraro.linter.internal.api.RuleGroup
import io.ralraro.linter.internal.api.SpecSection
import io.ralraro.linter.internal.ast.ComponentExtractor
import io.ralraro.linter.internal.model.LintSeverity
import io.ralraro.linter.internal.model.RuleConfig
import io.ralraro.linter.internal.model.RuleMaturityLevel

class IdFormatRule : LintRule {
    override val ruleId: String = "id-format"
    override val maturity: RuleMaturityLevel = RuleMaturityLevel.gold
    override val category: SpecSection = SpecSection.SCHEMA
    override val scope: RuleGroup = RuleGroup.C

    override fun configFor(level: LintLevel): RuleConfig = when (level) {
        LintLevel.STARTER -> RuleConfig.SeverityOnly(LintSeverity.off)
        LintLevel.LENIENT -> RuleConfig.SeverityOnly(LintSeverity.warn)
        LintLevel.RECOMMENDED -> RuleConfig.SeverityOnly(LintSeverity.warn)
        LintLevel.STRICT -> RuleConfig.SeverityOnly(LintSeverity.warn)
        LintLevel.COMPLETE -> RuleConfig.SeverityOnly(LintSeverity.error)
    }

    override fun check(context: LintContext, config: RuleConfig) {
        val schemas = ComponentExtractor.extract(context.spec)
        schemas.forEach { entry ->
            val pointer = entry.location.pointer ?: return@forEach
            // Only the prefix and suffix are checked. "#/components/schemas/User/properties/id"
            // passes, and so does a nested "#/components/schemas/A/properties/b/properties/id". A
            // pointer under "#/paths/" fails here.
            if (!pointer.startsWith("#/components/schemas/")) return@forEach
            if (!pointer.endsWith("/properties/id")) return@forEach
            // Only the exact value "string" passes. "integer", "String" or any other value is
            // reported.
            if (entry.schema.type == "string") return@forEach
            context.report(
                ruleId = ruleId,
                ruleConfig = config,
                message = "Property `id` should be a string.",
                location = entry.location.child("type"),
            )
        }
    }
}
