/*
 * Reports every name in a schema's `required` array that the schema does not define as a property,
 * reporting each at its position inside that array. The visitor keeps a stack of the resolved
 * schema objects it has entered. For each required name it asks `isPropertyDefined` about the
 * schema itself. It also asks about the outermost schema that `findSchemaChain` reaches by
 * climbing through combinator branches. So a `required` entry inside an `allOf` branch can be
 * satisfied by a property declared on the enclosing schema. `isSubschemaOf` decides each climbing
 * step by comparing pointers, or the `$ref` site when the branch lives in another source.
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
import io.ralraro.linter.internal.ast.OpenApiDocument
import io.ralraro.linter.internal.ast.RefResolver
import io.ralraro.linter.internal.ast.ResolvedNode
import io.ralraro.linter.internal.ast.SpecRule
import io.ralraro.linter.internal.model.LintSeverity
import io.ralraro.linter.internal.model.RuleConfig
import io.ralraro.linter.internal.model.RuleMaturityLevel
import io.ralraro.linter.internal.model.SourceLocation

internal class NoRequiredSchemaPropertiesUndefinedRule : SpecRule {
    override val ruleId = "no-required-schema-properties-undefined"
    override val maturity = RuleMaturityLevel.baseline
    override val category = SpecSection.SCHEMA
    override val scope = RuleGroup.R

    /**
     * Severity is off for LENIENT, error for COMPLETE, and warn for STARTER, RECOMMENDED and
     * STRICT.
     */
    override fun configFor(level: LintLevel) = when (level) {
        LintLevel.STARTER -> RuleConfig.SeverityOnly(LintSeverity.warn)
        LintLevel.LENIENT -> RuleConfig.SeverityOnly(LintSeverity.off)
        LintLevel.RECOMMENDED -> RuleConfig.SeverityOnly(LintSeverity.warn)
        LintLevel.STRICT -> RuleConfig.SeverityOnly(LintSeverity.warn)
        LintLevel.COMPLETE -> RuleConfig.SeverityOnly(LintSeverity.error)
    }

    override fun createVisitor(lintContext: LintContext, config: RuleConfig): OpenApiAstVisitor =
        RequiredPropertiesVisitor(lintContext, this, config)

    private class RequiredPropertiesVisitor(
        private val lintContext: LintContext,
        private val rule: NoRequiredSchemaPropertiesUndefinedRule,
        private val config: RuleConfig,
    ) : OpenApiAstVisitor {
        // Outermost first: enter pushes and leave pops, so the top is the schema being visited and
        // the entries below it are its enclosing schemas.
        private val schemaStack = mutableListOf<ResolvedNode>()

        override fun enter(visit: OpenApiAstVisitContext) {
            if (visit.kind != AstNodeKind.SCHEMA || !visit.node.isObject) return

            val document = lintContext.spec.document
            val source = visit.location.source.absoluteRef
            val pointer = visit.location.pointer ?: ""
            val resolved = RefResolver.resolve(document, visit.node, source, pointer) ?: return
            // The push comes before the `required` check, so a schema with no `required` list
            // still serves as an ancestor for nested combinator branches.
            schemaStack.add(resolved)

            val required = visit.node.get("required")
            if (required == null || !required.isArray) return

            // Computed once per schema, not per name, because the chain depends only on the stack
            // and this visit.
            val combinatorRoot = rule.findSchemaChain(schemaStack, visit)

            for (i in 0 until required.size()) {
                val propertyName = required[i].asText()
                val definedHere = rule.isPropertyDefined(document, visit.node, source, pointer, propertyName)
                // A null chain means the current schema is not a combinator branch of its
                // enclosing schema, so only the schema itself can define the name.
                val definedInChain = combinatorRoot?.let {
                    rule.isPropertyDefined(document, it.node, it.source, it.pointer, propertyName)
                } ?: false
                if (definedHere || definedInChain) continue

                // One problem per undefined name, located at its array entry; for example, the
                // third name points at `required/2`.
                lintContext.problems.report(
                    ruleName = rule.ruleId,
                    severity = RuleReporter.severityOf(config),
                    message = "Required property '$propertyName' is not defined.",
                    location = visit.location.child("required").child(i),
                )
            }
        }

        override fun leave(visit: OpenApiAstVisitContext) {
            if (visit.kind != AstNodeKind.SCHEMA || !visit.node.isObject) return
            // Pops only what enter pushed: a schema enter could not resolve left nothing on the stack.
            RefResolver.resolve(lintContext.spec.document, visit.node, visit.location.source.absoluteRef, visit.location.pointer ?: "") ?: return
            if (schemaStack.isNotEmpty()) schemaStack.removeLast()
        }
    }

    /**
     * Resolves the node, following a `$ref` when present, and then searches `properties`, then
     * `allOf`, then `anyOf`, then `oneOf`.
     */
    private fun isPropertyDefined(
        document: OpenApiDocument,
        node: JsonNode,
        source: String,
        pointer: String,
        propertyName: String,
        visited: MutableSet<String> = linkedSetOf(),
    ): Boolean {
        val resolved = RefResolver.resolve(document, node, source, pointer) ?: return false
        val visitKey = "${resolved.source}::${resolved.pointer}"
        // Targets already searched on this path return false, so a schema whose `allOf` refers
        // back to itself ends instead of recursing forever.
        if (!visited.add(visitKey)) return false
        val resolvedNode = resolved.node
        if (!resolvedNode.isObject) return false

        val properties = resolvedNode.get("properties")
        if (properties?.get(propertyName) != null) return true

        val allOf = resolvedNode.get("allOf")
        // `allOf` branches share one visited set, and a single branch that defines the name is
        // enough.
        if (allOf != null && allOf.isArray) {
            for (i in 0 until allOf.size()) {
                val childPointer = SourceLocation.joinPointer(resolved.pointer, "allOf/$i")
                if (isPropertyDefined(document, allOf[i], resolved.source, childPointer, propertyName, visited)) return true
            }
        }

        val anyOf = resolvedNode.get("anyOf")
        // The size check matters, because an empty array would leave the flag true and count as
        // defined. Every branch must define the name, and each gets its own copy of `visited` so
        // that sibling branches can search the same target. For example, with branches
        // `{properties:{id}}` and `{properties:{name}}`, required `id` fails on the second branch.
        if (anyOf != null && anyOf.isArray && anyOf.size() > 0) {
            var allBranchesDefine = true
            for (i in 0 until anyOf.size()) {
                val childPointer = SourceLocation.joinPointer(resolved.pointer, "anyOf/$i")
                if (!isPropertyDefined(document, anyOf[i], resolved.source, childPointer, propertyName, visited.toMutableSet())) {
                    allBranchesDefine = false
                    break
                }
            }
            if (allBranchesDefine) return true
        }

        // Same all-branches rule as `anyOf`.
        val oneOf = resolvedNode.get("oneOf")
        if (oneOf != null && oneOf.isArray && oneOf.size() > 0) {
            var allBranchesDefine = true
            for (i in 0 until oneOf.size()) {
                val childPointer = SourceLocation.joinPointer(resolved.pointer, "oneOf/$i")
                if (!isPropertyDefined(document, oneOf[i], resolved.source, childPointer, propertyName, visited.toMutableSet())) {
                    allBranchesDefine = false
                    break
                }
            }
            if (allBranchesDefine) return true
        }

        return false
    }

    /**
     * Returns null when there is no enclosing schema, or when the top is not a combinator branch
     * of the schema below it.
     */
    private fun findSchemaChain(
        chain: List<ResolvedNode>,
        visit: OpenApiAstVisitContext,
    ): ResolvedNode? {
        if (chain.size < 2) return null
        return findChainAt(chain, chain.size - 1, visit)
    }

    private fun findChainAt(
        chain: List<ResolvedNode>,
        index: Int,
        visit: OpenApiAstVisitContext,
    ): ResolvedNode? {
        if (index <= 0) return null
        val child = chain[index]
        val parent = chain[index - 1]
        if (isSubschemaOf(parent, child, visit)) {
            // Tries to climb further, and falls back to this parent when the climb stops. For
            // example, with stack `[A, B, C]`, C under B's `allOf` and B under A's `oneOf`, the
            // result is A. If B is not under A's combinators, the result is B.
            return findChainAt(chain, index - 1, visit) ?: parent
        }
        return null
    }

    private fun isSubschemaOf(
        parent: ResolvedNode,
        child: ResolvedNode,
        visit: OpenApiAstVisitContext,
    ): Boolean {
        // When the child lives in another source than the parent, the $ref site
        // in the parent's source is compared against the parent's combinator
        // arrays (allOf/oneOf/anyOf) instead of the child's own pointer.
        val childRelevantPointer: String? = if (child.source != parent.source) {
            // Without a `$ref` site there is no position in the parent's source to compare, so the
            // child is not treated as a branch.
            val refSite = visit.refSite ?: return false
            if (refSite.source.absoluteRef != parent.source) return false
            refSite.pointer
        } else {
            child.pointer
        }
        // The trailing "/" requires the pointer to lie inside an element of the combinator array.
        // For example, parent `/components/schemas/Pet` matches `/components/schemas/Pet/allOf/0`,
        // but not `/components/schemas/Pet/allOf` itself.
        return listOf("allOf", "oneOf", "anyOf").any { combinator ->
            val normalizedChild = SourceLocation.normalizePointer(childRelevantPointer) ?: ""
            normalizedChild.startsWith(
                SourceLocation.normalizePointer("${parent.pointer}/$combinator") + "/"
            )
        }
    }
}
