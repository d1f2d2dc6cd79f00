/*
 * Reports any $ref that sits outside an allowed set of places, for every spec version. It walks
 * every raw node, and for each object holding a $ref key it matches that object's pointer against
 * allowedRefPattern. On a mismatch it collates the configured severity and message, or a default
 * message, at the $ref key.
 */
package io.ralraro.linter.rule

import io.ralraro.linter.engine.LintContext
import io.ralraro.linter.engine.Rule
import io.ralraro.linter.engine.RuleInputMode
import io.ralraro.linter.model.RuleConfig
import io.ralraro.linter.model.SourceLocation

class SpecStrictRefsRule : Rule {
    override val id: String = "spec-strict-refs"
    override val inputMode: RuleInputMode = RuleInputMode.RAW_WITH_REFS

    override fun evaluate(context: LintContext, config: RuleConfig) {
        context.openApiServices.walkRaw { node ->
            if (!node.node.isObject || !node.node.has("\$ref")) return@walkRaw

            if (allowedRefPattern.matches(node.pointer)) return@walkRaw

            context.problemCollator.collate(
                id,
                config.severity(),
                config.messageOr("Field \$ref is not expected here."),
                SourceLocation(context.openApi.document.source, "${node.pointer}/\$ref")
            )
        }
    }

    private companion object {
        /**
         * The pattern is anchored, and each [^/]+ spans one pointer segment, so
         * #/paths/~1pets/get/responses/200 matches but
         * .../responses/200/content/application~1json/schema does not; parameter entries must be
         * numeric indexes, e.g. parameters/0. The leading # is optional, as walked pointers below
         * the root have none.
         */
        val allowedRefPattern = Regex(
            "^#?/(paths/[^/]+/((get|put|post|delete|options|head|patch|trace)/" +
                    "(parameters/\\d+|requestBody|responses/[^/]+|callbacks/[^/]+)|" +
                    "parameters/\\d+)|" +
                    "components/" +
                    "(schemas|responses|parameters|requestBodies|examples|headers|securitySchemes|links|callbacks)/[^/]+)$"
        )
    }
}
