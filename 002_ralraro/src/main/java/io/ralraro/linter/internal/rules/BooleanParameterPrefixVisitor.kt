/*
 * Reports boolean-typed parameters whose names lack an allowed prefix. The visitor receives
 * reference events and acts only on parameter events whose node is an object. It skips $ref nodes,
 * and it skips nodes that have a parent and sit in the root document. It then builds a prefix
 * regex from the rule options, resolves the parameter schema through SchemaResolver, and checks
 * whether the type is or includes "boolean". Violations go to the context reporter under the
 * owning rule's id, at the parameter's name.
 */
package io.ralraro.linter.internal.rules

import com.fasterxml.jackson.databind.JsonNode
import io.ralraro.linter.internal.checks.NodeKind
import io.ralraro.linter.internal.checks.ReferenceEvent
import io.ralraro.linter.internal.checks.ReferenceVisitor
import io.ralraro.linter.internal.checks.SchemaResolver
import io.ralraro.linter.internal.core.LintContext
import io.ralraro.linter.internal.model.RuleConfig
import io.ralraro.linter.internal.model.SourceLocation

/**
 * The rule is held only for its id. The context supplies the documents and the reporter, and the
 * config supplies the options and severity.
 */
class BooleanParameterPrefixVisitor internal constructor(
    private val context: LintContext,
    private val config: RuleConfig,
    private val rule: BooleanParameterPrefixRule
) : ReferenceVisitor {

    override fun check(event: ReferenceEvent) {
        if (event.kind() == NodeKind.PARAMETER && event.node().isObject) {
            // Skip references
            val parameterNode: JsonNode = event.node()
            // The key is written as "\$ref" because an unescaped $ would start a Kotlin string
            // template.
            if (parameterNode.has("\$ref")) return
            // Skip parameters with a parent in the root document
            if (event.parent() != null) {
                // This skip needs both conditions: the event has a parent, and its source is the
                // root document.
                if (event.location().source.absoluteRef == context.spec().documents().rootRef()) {
                    return
                }
            }

            // Prefixes from the rule options, `is` and `has` when none are given
            val allowedPrefixes = ((config as? RuleConfig.Detailed)?.options?.get("prefixes") as? List<*>)
                ?.mapNotNull { it?.toString() }
                .orEmpty()
                .ifEmpty { listOf("is", "has") }

            // With the default prefixes this becomes ^(is|has)[A-Z-_].*. It matches "isActive" and
            // "has_items", but not "isactive" or "enabled", because the prefix must be followed by
            // an uppercase letter, a hyphen or an underscore.
            val prefixesRegex = Regex("^(${allowedPrefixes.joinToString("|")})[A-Z-_].*")
            // This builds the prefix text for the message. ["is"] gives "`is`", ["is","has"] gives
            // "`is` or `has`", and ["is","has","can"] gives "`is`, `has` or `can`".
            val prefixesText = if (allowedPrefixes.size == 1) {
                "`${allowedPrefixes[0]}`"
            } else {
                "${allowedPrefixes.dropLast(1).joinToString(", ") { "`$it`" }} or `${allowedPrefixes.last()}`"
            }

            // Get parameter name
            val parameterName = parameterNode.get("name")?.asText() ?: return

            // Check if parameter has boolean type
            val schemaNode = parameterNode.get("schema") ?: return
            // The document URI and pointer tell the resolver where the schema node sits, so a $ref
            // inside it can be followed.
            val documentUri = event.location().source.absoluteRef
            // A null pointer becomes the empty string, so the schema pointer is joined onto the
            // document root.
            val pointer = event.location().pointer ?: ""

            val resolvedSchemaInfo = SchemaResolver.resolve(
                context.spec().documents(),
                schemaNode,
                documentUri,
                SourceLocation.joinPointer(pointer, "schema")
            )

            // A null result, or a resolved schema that is not an object, ends the check with no
            // report.
            if (resolvedSchemaInfo?.node()?.isObject == true) {
                val schemaType = resolvedSchemaInfo.node().get("type")
                // The type may be a single string or an array of strings. For example,
                // ["boolean","null"] counts as boolean, while a numeric or object type counts as
                // not boolean.
                val hasBooleanType = when {
                    schemaType == null -> false
                    schemaType.isTextual -> schemaType.asText() == "boolean"
                    schemaType.isArray -> schemaType.any { it.isTextual && it.asText() == "boolean" }
                    else -> false
                }

                // If it's a boolean type but doesn't follow prefix convention
                if (hasBooleanType && !prefixesRegex.matches(parameterName)) {
                    // The violation is attached to the parameter's name field, since the name is
                    // what must change.
                    context.reporter().report(
                        rule.id,
                        severityOf(config),
                        "Boolean parameter `$parameterName` should have $prefixesText prefix.",
                        event.location().child("name")
                    )
                }
            }
        }
    }
}
