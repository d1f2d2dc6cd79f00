/*
 * Flags schema objects whose `type` contradicts a structural keyword. An `object` type carrying
 * `items`, or an `array` type carrying `properties`, each yields one problem located at the
 * offending keyword. The visitor works on one visit at a time with no shared state. It ignores
 * `$ref` nodes and schemas reached through a `$ref` into the linted document itself, and it reads
 * `type` as either a single string or an array of strings.
 */
package io.ralraro.linter.internal.rules

import io.ralraro.linter.internal.api.LintContext
import io.ralraro.linter.internal.api.LintLevel
import io.ralraro.linter.internal.api.RuleGroup
import io.ralraro.linter.internal.api.SpecSection
import io.ralraro.linter.internal.ast.AstNodeKind
import io.ralraro.linter.internal.ast.OpenApiAstVisitContext
import io.ralraro.linter.internal.ast.OpenApiAstVisitor
import io.ralraro.linter.internal.ast.SpecRule
import io.ralraro.linter.internal.model.LintSeverity
import io.ralraro.linter.internal.model.RuleConfig
import io.ralraro.linter.internal.model.RuleMaturityLevel

internal class NoSchemaTypeMismatchRule : SpecRule {
    override val ruleId = "no-schema-type-mismatch"
    override val maturity = RuleMaturityLevel.baseline
    override val category = SpecSection.SCHEMA
    override val scope = RuleGroup.R

    /**
     * Warn at STARTER and LENIENT; error at RECOMMENDED, STRICT and COMPLETE.
     */
    override fun configFor(level: LintLevel) = when (level) {
        LintLevel.STARTER -> RuleConfig.SeverityOnly(LintSeverity.warn)
        LintLevel.LENIENT -> RuleConfig.SeverityOnly(LintSeverity.warn)
        LintLevel.RECOMMENDED -> RuleConfig.SeverityOnly(LintSeverity.error)
        LintLevel.STRICT -> RuleConfig.SeverityOnly(LintSeverity.error)
        LintLevel.COMPLETE -> RuleConfig.SeverityOnly(LintSeverity.error)
    }

    override fun createVisitor(lintContext: LintContext, config: RuleConfig): OpenApiAstVisitor =
        SchemaTypeMismatchVisitor(lintContext, this, config)

    private class SchemaTypeMismatchVisitor(
        private val lintContext: LintContext,
        private val rule: NoSchemaTypeMismatchRule,
        private val config: RuleConfig,
    ) : OpenApiAstVisitor {
        override fun enter(visit: OpenApiAstVisitContext) {
            if (visit.kind != AstNodeKind.SCHEMA || !visit.node.isObject) return
            // Only inline schema objects are checked; a node carrying `$ref` is skipped as a
            // whole, even if it also has `type` and `items`.
            if (visit.node.has("\$ref")) return
            // Skip schemas reached through a $ref whose target lies in the
            // linted document itself. Schemas reached directly, or through a
            // $ref into another source, are still checked.
            if (visit.refSite != null && visit.location.source.absoluteRef == lintContext.spec.document.absoluteRef) return

            // A schema with no `type` has nothing to contradict, so it is never reported.
            val typeNode = visit.node.get("type") ?: return
            // For example, "object" gives `[object]` and `["object","null"]` gives both. Non-text
            // entries in an array are dropped, and any other form gives an empty list, so neither
            // check below fires.
            val types = when {
                typeNode.isTextual -> listOf(typeNode.asText())
                typeNode.isArray -> typeNode.mapNotNull { if (it.isTextual) it.asText() else null }
                else -> emptyList()
            }

            // The problem points at the `items` field rather than at `type`, so the location names
            // the field to remove.
            if ("object" in types && visit.node.get("items") != null) {
                lintContext.problems.report(
                    ruleId = rule.ruleId,
                    severity = RuleReporter.severityOf(config),
                    message = "Schema type mismatch: 'object' type should not contain 'items' field.",
                    location = visit.location.child("items"),
                )
            }

            // This check is independent of the previous one, so a schema typed
            // `["object","array"]` with both `items` and `properties` gets two reports.
            if ("array" in types && visit.node.get("properties") != null) {
                lintContext.problems.report(
                    ruleId = rule.ruleId,
                    severity = RuleReporter.severityOf(config),
                    message = "Schema type mismatch: 'array' type should not contain 'properties' field.",
                    location = visit.location.child("properties"),
                )
            }
        }
    }
}
