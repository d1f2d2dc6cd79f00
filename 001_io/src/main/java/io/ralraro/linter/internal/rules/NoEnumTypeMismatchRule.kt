/*
 * Reports enum entries whose JSON type disagrees with the schema's declared type. The visitor acts
 * on object schema nodes that have no $ref. typeNamesOf turns the type field into a list of names,
 * and matchesType compares one enum value against one name using NodeTypes. Each failing entry is
 * reported at its own index under enum. The message depends on whether one or several types are
 * allowed.
 */
package io.ralraro.linter.internal.rules

import com.fasterxml.jackson.databind.JsonNode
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

class NoEnumTypeMismatchRule : SpecRule {
    override val ruleId = "no-enum-type-mismatch"
    override val maturity = RuleMaturityLevel.baseline
    override val category = SpecSection.SCHEMA
    override val code = RuleGroup.R

    override fun presetConfig(level: LintLevel): RuleConfig {
        return RuleConfig.SeverityOnly(
            when (level) {
                LintLevel.STARTER -> LintSeverity.warn
                LintLevel.LENIENT -> LintSeverity.error
                LintLevel.RECOMMENDED -> LintSeverity.error
                LintLevel.STRICT -> LintSeverity.error
                LintLevel.COMPLETE -> LintSeverity.error
            }
        )
    }

    override fun createVisitor(context: LintContext, config: RuleConfig): OpenApiAstVisitor {
        return EnumTypeVisitor(context, this, config)
    }

    private class EnumTypeVisitor(
        private val context: LintContext,
        private val rule: NoEnumTypeMismatchRule,
        private val config: RuleConfig,
    ) : OpenApiAstVisitor {
        override fun enter(visitContext: OpenApiAstVisitContext) {
            val node = visitContext.node
            if (visitContext.kind != AstNodeKind.SCHEMA || !node.isObject) return
            if (node.has("\$ref")) return

            // Schemas reached through a reference into the root document are checked at their definition
            val refSite = visitContext.refSite
            // Only schemas that lie in the root source are skipped here. A schema in another file
            // reached by reference is still checked at this visit.
            if (refSite != null && visitContext.location.source.absoluteRef == context.input.rootSource.absoluteRef) return

            val enumNode = node.get("enum")
            // A missing enum, or one that is not an array, gives nothing to compare.
            if (enumNode == null || !enumNode.isArray) return

            val typeNode = node.get("type") ?: return
            val allowedTypes = rule.typeNamesOf(typeNode)
            // A type that is neither text nor an array, or an array with no string entries, yields
            // no names, and the schema is skipped.
            if (allowedTypes.isEmpty()) return
            // A missing nullable counts as false, so a null enum entry fails unless nullable is
            // set.
            val nullable = node.get("nullable")?.asBoolean() ?: false

            // Example: type integer with enum [1, "2"] reports index 1, with expected "integer"
            // and received "string". Type number with enum [1, 2.5] passes.
            for ((index, valueNode) in enumNode.withIndex()) {
                val receivedType = NodeTypes.typeOf(valueNode)

                // With several allowed types, a value passes if any one matches. The listed types
                // are joined by commas without spaces.
                val message = if (allowedTypes.size > 1) {
                    val hasMatch = allowedTypes.any { expected -> rule.matchesType(valueNode, expected, nullable) }
                    if (!hasMatch) {
                        "Enum value `${NodeTypes.describeValue(valueNode)}` must be of allowed types: `${allowedTypes.joinToString(",")}`."
                    } else null
                } else if (allowedTypes.size == 1) {
                    val expected = allowedTypes.first()
                    if (!rule.matchesType(valueNode, expected, nullable)) {
                        "All values of `enum` field must be of the same type as the `type` field: expected \"$expected\" but received \"$receivedType\"."
                    } else null
                } else null

                if (message != null) {
                    // Each bad entry gets its own report, at the path enum/index, so several
                    // mismatches in one schema give several reports.
                    context.reporter.report(
                        ruleId = rule.ruleId,
                        severity = RuleReporter.severityOf(config),
                        message = message,
                        location = visitContext.location.child("enum").child(index),
                    )
                }
            }
        }
    }

    /**
     * Non-string members of a type array are dropped, so ["string", 5] becomes ["string"].
     */
    private fun typeNamesOf(typeNode: JsonNode): List<String> {
        return when {
            typeNode.isTextual -> listOf(typeNode.asText())
            typeNode.isArray -> typeNode.mapNotNull { if (it.isTextual) it.asText() else null }
            else -> emptyList()
        }
    }

    /**
     * A null value is accepted only when nullable is true, whatever type is expected. An integer
     * is accepted for number, but not the reverse: 2.0 is typed "number" and fails against
     * integer.
     */
    private fun matchesType(valueNode: JsonNode, expectedType: String, nullable: Boolean): Boolean {
        if (valueNode.isNull) return nullable
        val actual = NodeTypes.typeOf(valueNode)
        if (actual == expectedType) return true
        // Integers are accepted where numbers are expected
        if (expectedType == "number" && actual == "integer") return true
        return false
    }
}
