/*
 * For any document whose version is not OAS3_1, reports component schemas whose enum holds a
 * non-null value that JsonWalker.isValueOfType rejects for that schema. Each schema is resolved
 * through the context's resolver, and schemas that allow null or declare no non-null type are
 * skipped. However many values mismatch, a schema produces at most one finding, placed at its
 * enum key.
 */
package io.ralraro.linter.internal.rules

import io.ralraro.linter.extractNonNullTypes
import io.ralraro.linter.internal.JsonWalker
import io.ralraro.linter.internal.api.LintContext
import io.ralraro.linter.internal.api.LintLevel
import io.ralraro.linter.internal.api.LintRule
import io.ralraro.linter.internal.api.RuleGroup
import io.ralraro.linter.internal.api.SpecSection
import io.ralraro.linter.internal.ast.ComponentExtractor
import io.ralraro.linter.internal.config.OpenApiVersion
import io.ralraro.linter.internal.model.LintSeverity
import io.ralraro.linter.internal.model.RuleConfig
import io.ralraro.linter.internal.model.RuleMaturityLevel
import io.ralraro.linter.schemaAllowsNull

class EnumNullCoercionRule : LintRule {
    override val ruleId = "oas30-enum-null-coercion"
    override val maturity = RuleMaturityLevel.platinum
    override val category = SpecSection.SCHEMA
    override val source = RuleGroup.Ralraro

    /**
     * Off at STARTER, warn at LENIENT, and error from RECOMMENDED upward.
     */
    override fun getDefaultConfig(level: LintLevel): RuleConfig = when (level) {
        LintLevel.STARTER -> RuleConfig.SeverityOnly(LintSeverity.off)
        LintLevel.LENIENT -> RuleConfig.SeverityOnly(LintSeverity.warn)
        LintLevel.RECOMMENDED -> RuleConfig.SeverityOnly(LintSeverity.error)
        LintLevel.STRICT -> RuleConfig.SeverityOnly(LintSeverity.error)
        LintLevel.COMPLETE -> RuleConfig.SeverityOnly(LintSeverity.error)
    }

    override fun lint(context: LintContext, config: RuleConfig) {
        // Only OAS3_1 documents are exempt; every other version goes on to the schema scan.
        if (context.document.spec.version == OpenApiVersion.OAS3_1) return
        val schemas = ComponentExtractor.extract(context.document)
        for (schema in schemas) {
            val node = context.resolver.resolve(schema.location) ?: continue
            // An enum that is absent or not a JSON array leaves nothing to compare, so the schema
            // is skipped.
            val enumNode = node.get("enum")?.takeIf { it.isArray } ?: continue
            // Schemas that already allow null, or declare no non-null type to compare against, are
            // skipped.
            if (schemaAllowsNull(node) || extractNonNullTypes(node).isEmpty()) continue

            // Null entries are never tested. With a declared integer type, enum [1, null] passes,
            // while enum [1, "two"] is reported if isValueOfType rejects "two" for the schema.
            val hasMismatch = enumNode.any { value -> !value.isNull && !JsonWalker.isValueOfType(value, node) }
            if (!hasMismatch) continue

            RuleReporter.report(
                context = context,
                ruleId = ruleId,
                config = config,
                message = "One or more enum values do not match the declared schema type",
                location = schema.location.child("enum")
            )
        }
    }
}
