/*
 * Flags OpenAPI 3.2 objects that combine encoding with prefixEncoding or itemEncoding. It walks
 * every raw node and tests each object node for these three keys, so any object in the document is
 * checked, not just a particular kind.
 */
package io.ralraro.linter.rule

import io.ralraro.linter.config.OpenApiVersion
import io.ralraro.linter.engine.LintContext
import io.ralraro.linter.engine.Rule
import io.ralraro.linter.engine.RuleInputMode
import io.ralraro.linter.model.RuleConfig
import io.ralraro.linter.model.SourceLocation

class SpecNoInvalidEncodingCombinationsRule : Rule {
    override val id: String = "spec-no-invalid-encoding-combinations"
    override val inputMode: RuleInputMode = RuleInputMode.RAW_WITH_REFS

    override fun evaluate(context: LintContext, config: RuleConfig) {
        if (context.openApi.document.version != OpenApiVersion.OAS3_2) return

        context.openApiServices.walkRaw { node ->
            if (!node.node.isObject) return@walkRaw

            val hasEncoding = node.node.has("encoding")
            val hasPrefixEncoding = node.node.has("prefixEncoding")
            val hasItemEncoding = node.node.has("itemEncoding")

            // A node that has both prefixEncoding and itemEncoding still yields a single failure,
            // located at its encoding child, e.g. <pointer>/encoding.
            if (hasEncoding && (hasPrefixEncoding || hasItemEncoding)) {
                context.collateFailure(
                    id,
                    config,
                    "The 'encoding' field cannot be used together with 'prefixEncoding' or 'itemEncoding'.",
                    SourceLocation(context.openApi.document.source, "${node.pointer}/encoding")
                )
            }
        }
    }
}
