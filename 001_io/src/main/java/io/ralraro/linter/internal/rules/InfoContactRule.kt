/*
 * Reports an inline info object that has no contact key: a warning at the strict level, an error
 * at the complete level, and off below those. createVisitor returns a visitor whose enter hook
 * ignores every node except object-valued INFO nodes. It also skips info nodes carrying a $ref,
 * and for the rest it tests only that the key is present. The actual report is built in a separate
 * private helper that anchors the finding at the missing contact field.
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

class InfoContactRule : SpecRule {
    override val id: String = "info-contact"
    override val maturity: RuleMaturityLevel = RuleMaturityLevel.gold
    override val category: SpecSection = SpecSection.METADATA
    override val section: RuleGroup = RuleGroup.R
    override val priority: Int = 10

    override fun configFor(level: LintLevel): RuleConfig = when (level) {
        LintLevel.STARTER, LintLevel.LENIENT, LintLevel.RECOMMENDED -> RuleConfig.SeverityOnly(LintSeverity.off)
        LintLevel.STRICT -> RuleConfig.SeverityOnly(LintSeverity.warn)
        LintLevel.COMPLETE -> RuleConfig.SeverityOnly(LintSeverity.error)
    }

    /**
     * The anonymous visitor captures the given context and config, so each one reports against the
     * run that created it.
     */
    override fun createVisitor(context: LintContext, config: RuleConfig): OpenApiAstVisitor = object : OpenApiAstVisitor {
        override fun enter(visit: OpenApiAstVisitContext) {
            if (visit.kind != AstNodeKind.INFO || !visit.node.isObject) return
            // An info node that is a reference is skipped, because its fields live in the
            // referenced target rather than on this node.
            if (visit.node.has("\$ref")) return
            // Only the key's presence is tested, so a contact set to null or to an empty object
            // still passes.
            if (!visit.node.has("contact")) {
                reportMissingContact(context, visit, config)
            }
        }
    }

    private fun reportMissingContact(
        context: LintContext,
        visit: OpenApiAstVisitContext,
        config: RuleConfig
    ) {
        // The location is the contact child of the info node, where the missing key belongs, while
        // InfoLicenseRule points at the info object itself.
        context.report(
            ruleId = id,
            config = config,
            message = "Info object should contain `contact` field.",
            location = visit.location.child("contact")
        )
    }
}
