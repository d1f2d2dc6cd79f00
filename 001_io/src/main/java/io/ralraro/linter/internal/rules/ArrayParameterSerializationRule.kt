/*
 * Walks the OpenAPI tree with a visitor and requires every inline parameter whose schema describes
 * an array to declare both `style` and `explode`. The visitor's `enter` ignores all nodes other
 * than parameter objects and skips `$ref` parameters. It also skips visits that arrive through a
 * reference into the root document, and can narrow the check by a configured `in` list. It then
 * resolves the schema through `RefResolver` and treats it as an array if `type`, `items` or
 * `prefixItems` say so. The rule is off below strict, a warning at strict and an error at
 * complete.
 */
package io.ralraro.linter.internal.rules

import io.ralraro.linter.internal.api.LintContext
import io.ralraro.linter.internal.api.LintLevel
import io.ralraro.linter.internal.api.RuleGroup
import io.ralraro.linter.internal.api.SpecSection
import io.ralraro.linter.internal.ast.AstNodeKind
import io.ralraro.linter.internal.ast.OpenApiAstVisitContext
import io.ralraro.linter.internal.ast.OpenApiAstVisitor
import io.ralraro.linter.internal.ast.RefResolver
import io.ralraro.linter.internal.ast.SpecRule
import io.ralraro.linter.internal.model.LintSeverity
import io.ralraro.linter.internal.model.RuleConfig
import io.ralraro.linter.internal.model.RuleMaturityLevel
import io.ralraro.linter.internal.model.SourceLocation

internal class ArrayParameterSerializationRule : SpecRule {
    override val ruleId = "array-parameter-serialization"
    override val maturity = RuleMaturityLevel.gold
    override val section = SpecSection.PARAMETERS
    override val group = RuleGroup.R

    override fun configFor(level: LintLevel): RuleConfig =
        when (level) {
            LintLevel.STARTER,
            LintLevel.LENIENT,
            LintLevel.RECOMMENDED,
            -> RuleConfig.SeverityOnly(LintSeverity.off)
            LintLevel.STRICT -> RuleConfig.SeverityOnly(LintSeverity.warn)
            LintLevel.COMPLETE -> RuleConfig.SeverityOnly(LintSeverity.error)
        }

    /**
     * Each call builds a new visitor that holds onto this `context` and `config` for the whole
     * walk.
     */
    override fun createVisitor(context: LintContext, config: RuleConfig): OpenApiAstVisitor =
        object : OpenApiAstVisitor {
            override fun enter(visitContext: OpenApiAstVisitContext) {
                if (visitContext.kind != AstNodeKind.PARAMETER || !visitContext.node.isObject) {
                    return
                }

                val parameter = visitContext.node
                // A parameter that is only a reference is not examined at this node.
                if (parameter.has("\$ref")) {
                    return
                }
                // Parameters reached through a reference into the root document are checked at their definition.
                if (visitContext.refSite != null &&
                    visitContext.location.source.absoluteRef == context.spec.document.absoluteRef
                ) {
                    return
                }

                val location = parameter.get("in")?.asText()
                // Only a `Detailed` config can carry an `in` option. With `SeverityOnly`, which is
                // what `configFor` returns, the list is null and every location is checked. With
                // `in: [query]`, a header parameter returns early, while a parameter lacking `in`
                // is still checked.
                val allowedLocations = (config as? RuleConfig.Detailed)?.options?.get("in") as? List<*>
                if (allowedLocations != null && location != null && allowedLocations.none { it?.toString() == location }) {
                    return
                }

                // The name only feeds the message, but without it the parameter is skipped
                // entirely.
                val name = parameter.get("name")?.asText() ?: return
                val schema = parameter.get("schema") ?: return
                // A missing parameter pointer becomes empty, and the schema is resolved under the
                // parameter's pointer extended by the `schema` segment.
                val pointer = visitContext.location.pointer.orEmpty()
                // The schema may be a `$ref`, so it is resolved relative to the document holding
                // the parameter. If resolution fails, nothing is reported.
                val resolved = RefResolver.resolve(
                    document = context.spec.document,
                    node = schema,
                    currentDocumentAbsoluteRef = visitContext.location.source.absoluteRef,
                    pointer = SourceLocation.joinPointer(pointer, "schema"),
                ) ?: return
                if (!resolved.node.isObject) {
                    return
                }

                val schemaNode = resolved.node
                val schemaType = schemaNode.get("type")
                // `type` may be a single string or a list. For example, `["array", "null"]` counts
                // as an array, while `"string"` or a missing type does not.
                val isArray = when {
                    schemaType == null -> false
                    schemaType.isTextual -> schemaType.asText() == "array"
                    schemaType.isArray -> schemaType.any { it.isTextual && it.asText() == "array" }
                    else -> false
                }

                // A schema with `items` or `prefixItems` counts as an array even when it has no
                // `type`.
                if (isArray || schemaNode.has("items") || schemaNode.has("prefixItems")) {
                    // Missing either field gives one report, placed at the parameter rather than
                    // at its schema.
                    if (!parameter.has("style") || !parameter.has("explode")) {
                        context.problems.report(
                            ruleId = ruleId,
                            severity = severityOf(config),
                            message = "Parameter `$name` should have `style` and `explode ` fields",
                            location = visitContext.location,
                        )
                    }
                }
            }
        }
}
