/*
 * Checks the top-level servers entry of an OpenAPI document through a visitor returned by
 * createVisitor. The visitor ignores every node except document-kind objects without a $ref. A
 * missing servers key is reported at the openapi key unless the allowMissingServers option is set.
 * A servers value that is null or an empty array is reported at the servers key. Any other value
 * passes, including a non-array one.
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

class NoEmptyServersRule : SpecRule {
    override val ruleId = "no-empty-servers"
    override val maturity = RuleMaturityLevel.silver
    override val category = SpecSection.METADATA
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
        return ServersVisitor(config, context, this)
    }

    private class ServersVisitor(
        private val config: RuleConfig,
        private val context: LintContext,
        private val rule: SpecRule,
    ) : OpenApiAstVisitor {
        override fun enter(visitContext: OpenApiAstVisitContext) {
            val node = visitContext.node
            // Only the document node holds the top-level servers field, so all other node kinds
            // are ignored.
            if (visitContext.kind != AstNodeKind.DOCUMENT || !node.isObject) return
            if (node.has("\$ref")) return

            // Only an option value equal to Boolean true allows servers to be missing; a string
            // "true" or any other value leaves the check active.
            val allowMissingServers = config.options["allowMissingServers"] == true

            if (!node.has("servers")) {
                if (allowMissingServers) return
                RuleReporter.report(
                    context = context,
                    ruleId = rule.ruleId,
                    config = config,
                    message = "Servers must be present.",
                    location = visitContext.location.child("openapi"),
                    referencedFrom = visitContext.referencedFrom,
                )
                // Without this return, a missing key would also fall into the empty-value check
                // below, since get returns null, and produce a second report.
                return
            }

            val servers = node.get("servers")
            // && binds tighter than ||, so the last clause means an empty array. For example,
            // servers: [] and servers: null are reported, while servers: "x" or an object passes.
            if (servers == null || servers.isNull || servers.isArray && servers.size() == 0) {
                RuleReporter.report(
                    context = context,
                    ruleId = rule.ruleId,
                    config = config,
                    message = "Servers must be a non-empty array.",
                    location = visitContext.location.child("servers"),
                    referencedFrom = visitContext.referencedFrom,
                )
            }
        }
    }
}
