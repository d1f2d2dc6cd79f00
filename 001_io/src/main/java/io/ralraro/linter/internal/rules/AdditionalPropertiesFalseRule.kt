/*
 * Finds object-typed component schemas whose `additionalProperties` is the literal boolean true,
 * and reports at that key. Located schemas come from ComponentExtractor over the context's
 * components. Each one is filtered on its parsed type, and the raw AST node at the schema's
 * location is then fetched to inspect the actual `additionalProperties` value. Severity is off at
 * starter, a warning from lenient through strict, and an error at complete.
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

class AdditionalPropertiesFalseRule : LintRule {
    override val ruleId: String = "additional-properties-false"
    override val maturity: RuleMaturityLevel = RuleMaturityLevel.gold
    override val category: SpecSection = SpecSection.SCHEMA
    override val level: RuleGroup = RuleGroup.C

    override fun getConfig(level: LintLevel): RuleConfig = when (level) {
        LintLevel.STARTER -> RuleConfig.SeverityOnly(LintSeverity.off)
        LintLevel.LENIENT -> RuleConfig.SeverityOnly(LintSeverity.warn)
        LintLevel.RECOMMENDED -> RuleConfig.SeverityOnly(LintSeverity.warn)
        LintLevel.STRICT -> RuleConfig.SeverityOnly(LintSeverity.warn)
        LintLevel.COMPLETE -> RuleConfig.SeverityOnly(LintSeverity.error)
    }

    override fun lint(context: LintContext, config: RuleConfig) {
        ComponentExtractor.extract(context.components).forEach { located ->
            if (located.schema.type != "object") return@forEach
            // If no raw node exists at the schema's location, the schema is skipped rather than
            // reported.
            val node = context.ast.nodeAt(located.location) ?: return@forEach
            // An absent `additionalProperties` passes, even though it is not set to false either.
            val additionalProperties = node.get("additionalProperties") ?: return@forEach
            // Only boolean true is reported: false passes, and a schema value such as
            // {"type":"string"} passes because `isBoolean` is false for it.
            val isTrue = additionalProperties.isBoolean && additionalProperties.asBoolean()
            if (!isTrue) return@forEach
            RuleReporter.report(
                context,
                ruleId,
                config,
                "Object schemas with `additionalProperties` should set it to false.",
                located.location.child("additionalProperties")
            )
        }
    }

}
