/*
 * Flags object schemas whose additionalProperties is open, meaning boolean true or a schema
 * object, when they set no maxProperties, so the number of extra keys has no upper bound. Each
 * schema from ComponentExtractor is resolved and then filtered step by step. Each schema yields at
 * most one finding.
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

class UnconstrainedAdditionalPropertiesRule : LintRule {
    override val ruleId = "no-unconstrained-additional-properties"
    override val maturity = RuleMaturityLevel.platinum
    override val category = SpecSection.SCHEMA
    override val source = RuleGroup.Ralraro

    /**
     * Off at STARTER, a warning at LENIENT, RECOMMENDED and STRICT, and an error only at COMPLETE.
     */
    override fun getDefaultConfig(level: LintLevel): RuleConfig = when (level) {
        LintLevel.STARTER -> RuleConfig.SeverityOnly(LintSeverity.off)
        LintLevel.LENIENT -> RuleConfig.SeverityOnly(LintSeverity.warn)
        LintLevel.RECOMMENDED -> RuleConfig.SeverityOnly(LintSeverity.warn)
        LintLevel.STRICT -> RuleConfig.SeverityOnly(LintSeverity.warn)
        LintLevel.COMPLETE -> RuleConfig.SeverityOnly(LintSeverity.error)
    }

    override fun lint(context: LintContext, config: RuleConfig) {
        val schemas = ComponentExtractor.extract(context.document)
        for (schema in schemas) {
            // A location that resolveNode cannot turn into a node is skipped rather than reported.
            val node = resolveNode(context, schema.location) ?: continue
            if (!hasType(node, "object")) continue
            // A schema without additionalProperties, or one that already caps its size with
            // maxProperties, needs no finding.
            if (!node.has("additionalProperties") || node.has("maxProperties")) continue

            val additionalNode = node.get("additionalProperties") ?: continue
            // Only true or an object form counts as open: additionalProperties: false is skipped,
            // while additionalProperties: true with no maxProperties is reported.
            if (!additionalNode.isObject && !(additionalNode.isBoolean && additionalNode.asBoolean())) continue

            // The finding points at where the missing maxProperties key would sit under the
            // schema, not at additionalProperties.
            RuleReporter.report(
                context = context,
                ruleId = ruleId,
                config = config,
                message = "Object schemas with unconstrained `additionalProperties` should also define `maxProperties`.",
                location = schema.location.child("maxProperties")
            )
        }
    }
}
