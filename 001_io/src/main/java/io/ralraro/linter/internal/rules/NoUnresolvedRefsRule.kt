/*
 * Reports each object in the spec whose text `$ref` cannot be followed to an existing node. The
 * rule returns a visitor. Its `enter` call finds an object's `$ref` and skips pairs of containing
 * document and ref text that this visitor has already checked. It resolves the ref against the
 * containing document with `RefResolver` and then looks up the resulting pointer with `RefLookup`.
 * A failure is reported at the visited location, with the ref site as the related location, unless
 * this rule already has a problem at the same document and normalized pointer.
 */
package io.ralraro.linter.internal.rules

import io.ralraro.linter.internal.api.LintContext
import io.ralraro.linter.internal.api.LintLevel
import io.ralraro.linter.internal.api.RuleGroup
import io.ralraro.linter.internal.api.SpecSection
import io.ralraro.linter.internal.ast.OpenApiAstVisitContext
import io.ralraro.linter.internal.ast.OpenApiAstVisitor
import io.ralraro.linter.internal.ast.RefLookup
import io.ralraro.linter.internal.ast.RefResolver
import io.ralraro.linter.internal.ast.SpecRule
import io.ralraro.linter.internal.model.LintSeverity
import io.ralraro.linter.internal.model.RuleConfig
import io.ralraro.linter.internal.model.RuleMaturityLevel
import io.ralraro.linter.internal.model.SourceLocation

class NoUnresolvedRefsRule : SpecRule {
    override val ruleId = RULE_ID
    override val maturity = RuleMaturityLevel.baseline
    override val category = SpecSection.METADATA
    override val scope = RuleGroup.R

    /**
     * Every lint level maps to error severity, so choosing a level never softens this rule.
     */
    override fun defaultConfig(level: LintLevel): RuleConfig = when (level) {
        LintLevel.STARTER -> RuleConfig.SeverityOnly(LintSeverity.error)
        LintLevel.LENIENT -> RuleConfig.SeverityOnly(LintSeverity.error)
        LintLevel.RECOMMENDED -> RuleConfig.SeverityOnly(LintSeverity.error)
        LintLevel.STRICT -> RuleConfig.SeverityOnly(LintSeverity.error)
        LintLevel.COMPLETE -> RuleConfig.SeverityOnly(LintSeverity.error)
    }

    override fun createVisitor(lintContext: LintContext, config: RuleConfig): OpenApiAstVisitor {
        // The set is created once per `createVisitor` call, so deduplication lasts for one
        // visitor. The key joins the containing document's absolute ref with the raw ref text, so
        // the same ref string written in two documents is checked twice.
        val seenRefs = mutableSetOf<String>()
        return object : OpenApiAstVisitor {
            override fun enter(visitContext: OpenApiAstVisitContext) {
                if (!visitContext.node.isObject) return
                val refNode = visitContext.node.get("\$ref") ?: return
                if (!refNode.isTextual) return
                val refText = refNode.asText()
                val containingAbsoluteRef = visitContext.location.source.absoluteRef
                val deduplicationKey = "$containingAbsoluteRef::$refText"
                // `add` returns false when the key is already present, so a repeated ref is
                // resolved and reported at most once.
                if (!seenRefs.add(deduplicationKey)) return
                val resolved = RefResolver.resolve(lintContext.spec.document, containingAbsoluteRef, refText)
                // The two failure cases are treated alike: either the resolver cannot produce a
                // target, or the resolved pointer names no node in the resolved root.
                if (resolved == null || RefLookup.find(resolved.root, resolved.pointer) == null) {
                    // Skip when this rule already reported a problem at the same location.
                    if (!hasProblemAt(lintContext, visitContext.location)) {
                        lintContext.problems.report(
                            ruleId = ruleId,
                            severity = RuleReporter.severity(config),
                            message = "Can't resolve \$ref",
                            location = visitContext.location,
                            relatedLocation = visitContext.refSite,
                        )
                    }
                }
            }
        }
    }

    /**
     * A problem matches when it belongs to this rule and any of its locations has the same
     * document and the same pointer after `normalizePointer`. Two spellings of one pointer
     * therefore count as the same place.
     */
    private fun hasProblemAt(lintContext: LintContext, location: SourceLocation): Boolean =
        lintContext.problems.problems.any { problem ->
            problem.ruleId == ruleId && problem.location.any { loc ->
                loc.source.absoluteRef == location.source.absoluteRef &&
                    SourceLocation.normalizePointer(loc.pointer) == SourceLocation.normalizePointer(location.pointer)
            }
        }

    companion object {
        const val RULE_ID: String = "no-unresolved-refs"
    }
}
