/*
 * Reports schemas in the raw document that carry both a $ref and a type keyword, walking every
 * schema node with visitSchemas and sending each hit to the context with a pointer built from the
 * visited path.
 */
package io.ralraro.linter.rule

import com.fasterxml.jackson.databind.JsonNode
import io.ralraro.linter.config.OpenApiVersion
import io.ralraro.linter.engine.LintContext
import io.ralraro.linter.engine.Rule
import io.ralraro.linter.model.RuleConfig
import io.ralraro.linter.model.SourceLocation
import io.ralraro.linter.pointer
import io.ralraro.linter.visitSchemas

class RalraroRefHasSiblingsRule : Rule {
    override val id = "ralraro/ref-has-siblings"

    override fun evaluate(context: LintContext, config: RuleConfig) {
        // Documents marked OpenAPI 3.1 are skipped entirely, as that version's schemas allow
        // keywords beside $ref.
        if (context.openApi.document.version == OpenApiVersion.OAS3_1) return
        val raw = context.openApiServices.rawRoot() ?: return
        visitSchemas(raw) { schemaNode, path ->
            checkRefSiblings(context, config, schemaNode, path)
        }
    }

    private fun checkRefSiblings(context: LintContext, config: RuleConfig, node: JsonNode, path: List<Any?>) {
        // A node with no $ref key yields null here and is ignored.
        val ref = node.path("\$ref").asText(null) ?: return
        // Only a type sibling triggers a report: {"$ref": "#/components/schemas/Pet", "type":
        // "object"} is flagged, while a $ref beside only a description is not.
        if (!node.has("type")) return

        context.collateFailureWithoutResolution(
            ruleId = id,
            ruleConfig = config,
            defaultMessage = "Schema has both \$ref ($ref) and a type defined, ignoring other properties",
            location = SourceLocation(context.openApi.document.source, pointer(path)),
        )
    }
}
