/*
 * Flags schema enum arrays that list the same value more than once. The rule walks the parsed
 * document from its root node. Wherever a node holds an array under "enum", it records the first
 * index of each value's text and reports every later repeat with a JSON pointer to that element.
 * Severity comes from configFor: off at STARTER, a warning from LENIENT to STRICT, and an error at
 * COMPLETE.
 */
package io.ralraro.linter.internal.rules

import io.ralraro.linter.internal.JsonWalker
import io.ralraro.linter.internal.api.LintContext
import io.ralraro.linter.internal.api.LintLevel
import io.ralraro.linter.internal.api.LintRule
import io.ralraro.linter.internal.api.RuleGroup
import io.ralraro.linter.internal.api.SpecSection
import io.ralraro.linter.internal.model.LintSeverity
import io.ralraro.linter.internal.model.RuleConfig
import io.ralraro.linter.internal.model.RuleMaturityLevel
import io.ralraro.linter.internal.model.SourceLocation

internal class NoDuplicateEnumValuesRule : LintRule {
    override val ruleId: String = "no-duplicate-enum-values"
    override val maturity: RuleMaturityLevel = RuleMaturityLevel.platinum
    override val category: SpecSection = SpecSection.SCHEMA
    override val scope = RuleGroup.S

    override fun configFor(level: LintLevel): RuleConfig = when (level) {
        LintLevel.STARTER -> RuleConfig.SeverityOnly(LintSeverity.off)
        LintLevel.LENIENT -> RuleConfig.SeverityOnly(LintSeverity.warn)
        LintLevel.RECOMMENDED -> RuleConfig.SeverityOnly(LintSeverity.warn)
        LintLevel.STRICT -> RuleConfig.SeverityOnly(LintSeverity.warn)
        LintLevel.COMPLETE -> RuleConfig.SeverityOnly(LintSeverity.error)
    }

    override fun apply(context: LintContext, config: RuleConfig) {
        // With no parsed root node there is nothing to walk, so the rule reports nothing.
        val rootNode = context.spec.rootNode ?: return
        JsonWalker.walk(rootNode) { node, path ->
            val enumNode = node.get("enum")
            // A missing enum key, or an enum that is an object or scalar rather than an array,
            // leaves this node unchecked.
            if (enumNode == null || !enumNode.isArray) {
                return@walk
            }

            // Enum values are compared by their JSON text; every repeat after the first is reported.
            val seen = linkedMapOf<String, Int>()
            enumNode.forEachIndexed { index, value ->
                val key = value.toString()
                // putIfAbsent returns null only for a value's first sighting. For enum ["a", "b",
                // "a"] it stores a→0 and b→1, then returns 0 at index 2, so index 2 is reported.
                // Quoting in the JSON text keeps the number 1 and the string "1" distinct.
                if (seen.putIfAbsent(key, index) != null) {
                    RuleReporter.reportAt(
                        context = context,
                        ruleId = ruleId,
                        config = config,
                        message = "Enum values must not have duplicate entries.",
                        location = SourceLocation(
                            context.spec.document.absoluteRef,
                            "#/" + (path + listOf("enum", index)).joinToString("/") { token -> token.toString().escape() }
                        )
                    )
                }
            }
        }
    }

    private fun String.escape(): String = SourceLocation.escapePointerFragment(this)
}
