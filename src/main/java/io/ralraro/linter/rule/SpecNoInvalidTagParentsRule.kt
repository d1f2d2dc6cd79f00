/*
 * Validates the parent links between the top-level tags of an OpenAPI 3.2 document. It reads the
 * raw #/tags array and records index, name and parent for each tag. For each tag that names a
 * parent, it then reports either an undefined parent or a cycle in the chain of parents, at
 * #/tags/<index>/parent.
 */
package io.ralraro.linter.rule

import io.ralraro.linter.config.OpenApiVersion
import io.ralraro.linter.engine.LintContext
import io.ralraro.linter.engine.Rule
import io.ralraro.linter.model.RuleConfig
import io.ralraro.linter.model.SourceLocation

class SpecNoInvalidTagParentsRule : Rule {
    override val id: String = "spec-no-invalid-tag-parents"

    override fun evaluate(context: LintContext, config: RuleConfig) {
        if (context.openApi.document.version != OpenApiVersion.OAS3_2) return

        // A missing #/tags node or one that is not an array leaves nothing to check.
        val tags = context.openApiServices.rawNodeAt("#/tags") ?: return
        if (!tags.isArray) return

        // Tags whose name is absent or not text are dropped, so they can neither be checked nor
        // serve as a parent; a non-text parent counts as no parent.
        val named = mutableListOf<Triple<Int, String, String?>>()
        tags.forEachIndexed { index, tag ->
            val name = tag.get("name")?.takeIf { it.isTextual }?.asText()
            if (name != null) {
                val parent = tag.get("parent")?.takeIf { it.isTextual }?.asText()
                named.add(Triple(index, name, parent))
            }
        }

        val names = named.map { it.second }.toSet()
        // With duplicate names, associate keeps the parent of the last tag with that name.
        val parentByName = named.associate { it.second to it.third }

        named.forEach { (index, name, parent) ->
            if (parent == null) return@forEach
            if (parent !in names) {
                context.collateFailure(
                    id,
                    config,
                    "Tag parent '$parent' is not defined in the API description.",
                    SourceLocation(context.openApi.document.source, "#/tags/$index/parent")
                )
                return@forEach
            }

            // Follow the parent chain until it ends or revisits a tag
            val seen = linkedSetOf(name)
            var cursor: String? = parent
            // Checking A with A->B->A: seen={A}, B is added, then cursor=A is already seen, so a
            // cycle is reported. With A->B->C->B, A is also reported, because B repeats. The walk
            // always ends, since seen grows each step.
            while (cursor != null) {
                if (cursor in seen) {
                    context.collateFailure(
                        id,
                        config,
                        "Circular reference detected in tag parent hierarchy for tag '$name'.",
                        SourceLocation(context.openApi.document.source, "#/tags/$index/parent")
                    )
                    break
                }
                seen.add(cursor)
                // The lookup yields null for a tag with no parent or for a name that is not a tag,
                // which ends the walk.
                cursor = parentByName[cursor]
            }
        }
    }
}
