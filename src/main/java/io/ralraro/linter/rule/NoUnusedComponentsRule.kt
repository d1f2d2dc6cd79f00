/*
 * Finds components that nothing references. It walks the raw tree and, for each section, records
 * the names that local `#/components/<section>/<name>` references point to. It then reports every
 * declared component whose name was not recorded for its section. Callbacks, securitySchemes and
 * links are never reported.
 */
package io.ralraro.linter.rule

import io.ralraro.linter.engine.LintContext
import io.ralraro.linter.engine.Rule
import io.ralraro.linter.engine.RuleInputMode
import io.ralraro.linter.model.RuleConfig
import io.ralraro.linter.model.SourceLocation
import io.ralraro.linter.openapi.OpenApiRawTree
import io.ralraro.linter.openapi.OpenApiSchemaSupport

class NoUnusedComponentsRule : Rule {
    override val id: String = "no-unused-components"
    override val inputMode: RuleInputMode = RuleInputMode.RAW_WITH_REFS
    
    override fun evaluate(context: LintContext, config: RuleConfig) {
        // Maps a section name such as `schemas` to the set of component names referenced in that
        // section.
        val referencedComponents = linkedMapOf<String, MutableSet<String>>()
        context.openApiServices.walkRaw { collectReferencedComponents(referencedComponents, it) }

        val declaredComponents = OpenApiSchemaSupport.componentMapKeys(context.openApi.document)
        declaredComponents.forEach { (section, names) ->
            if (section == "callbacks" || section == "securitySchemes" || section == "links") return@forEach
            names.forEach { componentName ->
                if (componentName !in referencedComponents[section].orEmpty()) {
                    context.collateFailure(
                        id,
                        config,
                        "Component: \"$componentName\" is never used.",
                        SourceLocation(context.openApi.document.source, "#/components/$section/$componentName"),
                    )
                }
            }
        }
    }
    
    private fun collectReferencedComponents(
        references: MutableMap<String, MutableSet<String>>,
        node: OpenApiRawTree.LocatedNode,
    ) {
        val raw = node.node
        if (!raw.isObject) return
        val ref = raw["\$ref"] ?: return
        if (!ref.isTextual) return
        
        val value = ref.asText()
        // References into other files, like `common.yaml#/components/schemas/X`, fail the
        // whole-string match and are ignored.
        val match = localRefRegex.matchEntire(value) ?: return
        val section = match.groupValues[1]
        // Only the first segment after the section names the component. For example,
        // `#/components/schemas/Pet/properties/id` counts as a use of `Pet`.
        val name = match.groupValues[2].substringBefore('/')
        references.getOrPut(section) { linkedSetOf() }.add(name)
    }

    private companion object {
        // Captures the component section and the remaining path of a local `#/components/...` reference
        val localRefRegex = """#\/components\/([^\/]+)\/(.+)""".toRegex()
    }
}
