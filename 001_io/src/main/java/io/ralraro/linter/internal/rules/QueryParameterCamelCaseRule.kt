/*
 * Flags query parameters whose names are not camelCase, gathering candidates from the whole parsed
 * document rather than from one operation: shared parameters, each path's own parameter list and
 * each operation's parameter list. Every candidate passes the same filters in turn (it has a name,
 * it sits in the query, it fails the pattern). It is then checked against a set of location keys,
 * so a parameter node reached through more than one list is reported only once.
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

class QueryParameterCamelCaseRule : LintRule {
    override val ruleId: String = "query-parameter-camel-case"
    override val maturity: RuleMaturityLevel = RuleMaturityLevel.gold
    override val scope: SpecSection = SpecSection.PARAMETERS
    override val kind: RuleGroup = RuleGroup.C

    /**
     * Off at STARTER, and an error at every stricter level.
     */
    override fun configFor(level: LintLevel): RuleConfig = when (level) {
        LintLevel.STARTER -> RuleConfig.SeverityOnly(LintSeverity.off)
        LintLevel.LENIENT -> RuleConfig.SeverityOnly(LintSeverity.error)
        LintLevel.RECOMMENDED -> RuleConfig.SeverityOnly(LintSeverity.error)
        LintLevel.STRICT -> RuleConfig.SeverityOnly(LintSeverity.error)
        LintLevel.COMPLETE -> RuleConfig.SeverityOnly(LintSeverity.error)
    }

    override fun lint(context: LintContext, config: RuleConfig) {
        // Keys are the parameter's source reference joined to its JSON pointer with "#". Only
        // parameters that already failed the name check are recorded.
        val seen = linkedSetOf<String>()
        val parameters = buildList {
            addAll(context.ast.commonParameters)
            context.ast.paths.forEach { pathEntry -> addAll(context.ast.pathParameters(pathEntry.path)) }
            context.ast.operations.forEach { operation -> addAll(operation.parameters) }
        }

        parameters.forEach { parameter ->
            val name = parameter.name ?: return@forEach
            if (parameter.paramIn != "query") return@forEach
            // For example `pageSize` and `id2` match and are skipped, while `page_size` and
            // `PageSize` fail and go on to be reported.
            if (camelCaseRegex.matches(name)) return@forEach
            if (!seen.add(parameter.location.source.absoluteRef + "#" + parameter.location.pointer)) return@forEach
            RuleReporter.report(
                context = context,
                ruleId = ruleId,
                config = config,
                message = "Query parameter `$name` should use camelCase.",
                location = parameter.location.child("name")
            )
        }
    }

    companion object {
        /**
         * The name must start with a lowercase ASCII letter, followed only by ASCII letters and
         * digits, so underscores, hyphens and dots all fail.
         */
        private val camelCaseRegex = Regex("^[a-z][a-zA-Z0-9]*$")
    }
}
