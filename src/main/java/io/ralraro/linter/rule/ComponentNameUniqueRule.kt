/*
 * Flags component names that collide within one component type after normalization. For each type
 * returned by componentMapKeys, names are grouped by normalized form, and every name in a group of
 * two or more gets its own failure at #/components/<type>/<name>.
 */
package io.ralraro.linter.rule

import io.ralraro.linter.engine.LintContext
import io.ralraro.linter.engine.Rule
import io.ralraro.linter.model.RuleConfig
import io.ralraro.linter.model.SourceLocation
import io.ralraro.linter.openapi.OpenApiSchemaSupport

class ComponentNameUniqueRule : Rule {
    override val id: String = "component-name-unique"

    override fun evaluate(context: LintContext, config: RuleConfig) {
        val componentNames = OpenApiSchemaSupport.componentMapKeys(context.openApi.document)

        for ((componentType, names) in componentNames) {
            val conflicts = names
                .groupBy(::normalizeComponentName)
                .filterValues { it.size > 1 }
                .values
                .flatten()

            conflicts.forEach { componentName ->
                context.collateFailure(
                    id,
                    config,
                    "Component '$componentType/$componentName' is not unique.",
                    SourceLocation(context.openApi.document.source, "#/components/$componentType/$componentName"),
                )
            }
        }
    }

    /**
     * Drops a .yaml, .yml or .json extension and lowercases, so 'Pet.yaml' and 'pet' both become
     * 'pet', while dotted names such as 'Pet.v1' and 'Pet.v2' stay apart.
     */
    private fun normalizeComponentName(name: String): String = name.replace(Regex("""\.(ya?ml|json)$"""), "").lowercase()
}
