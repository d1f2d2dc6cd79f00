/*
 * Reports an info object that has no license key: off at the starter and lenient levels, a warning
 * at recommended and strict, and an error at complete. The visitor acts only on object-valued INFO
 * nodes that carry no $ref. It checks only that the license key exists and leaves the license's
 * contents to LicenseStrictRule, which returns early when no license object is present.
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

class InfoLicenseRule : SpecRule {
    override val id: String = "info-license"
    override val maturity: RuleMaturityLevel = RuleMaturityLevel.silver
    override val category: SpecSection = SpecSection.METADATA
    override val section: RuleGroup = RuleGroup.R
    override val priority: Int = 20

    override fun configFor(level: LintLevel): RuleConfig = when (level) {
        LintLevel.STARTER, LintLevel.LENIENT -> RuleConfig.SeverityOnly(LintSeverity.off)
        LintLevel.RECOMMENDED, LintLevel.STRICT -> RuleConfig.SeverityOnly(LintSeverity.warn)
        LintLevel.COMPLETE -> RuleConfig.SeverityOnly(LintSeverity.error)
    }

    override fun createVisitor(context: LintContext, config: RuleConfig): OpenApiAstVisitor = object : OpenApiAstVisitor {
        override fun enter(visit: OpenApiAstVisitContext) {
            if (visit.kind != AstNodeKind.INFO || !visit.node.isObject) return
            // A referenced info object is skipped, since its license would sit in the target and
            // not on this node.
            if (visit.node.has("\$ref")) return
            // A key whose value is null or an empty object counts as present here, so such cases
            // reach LicenseStrictRule or pass unchecked.
            if (!visit.node.has("license")) {
                context.report(
                    ruleId = id,
                    config = config,
                    message = "Info object should contain `license` field.",
                    location = visit.location
                )
            }
        }
    }
}
