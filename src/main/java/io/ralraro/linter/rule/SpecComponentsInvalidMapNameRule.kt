/*
 * Reports each key of a component map whose name uses characters outside letters, digits, dot,
 * hyphen and underscore, with the map name in both message and pointer.
 */
package io.ralraro.linter.rule

import io.ralraro.linter.engine.LintContext
import io.ralraro.linter.engine.Rule
import io.ralraro.linter.model.RuleConfig
import io.ralraro.linter.model.SourceLocation
import io.ralraro.linter.openapi.OpenApiSchemaSupport

class SpecComponentsInvalidMapNameRule : Rule {
    override val id: String = "spec-components-invalid-map-name"

    override fun evaluate(context: LintContext, config: RuleConfig) {
        // Needs at least one character, so "pet-store.v1" passes while "Pet Store" fails on the
        // space.
        val pattern = Regex("^[a-zA-Z0-9.\\-_]+$")
        OpenApiSchemaSupport.componentMapKeys(context.openApi.document).forEach { (mapName, keys) ->
            keys.forEach { key ->
                if (!pattern.matches(key)) {
                    // The key is escaped, so "a/b" goes into the pointer as "a~1b".
                    context.collateFailure(
                        ruleId = id,
                        ruleConfig = config,
                        defaultMessage = "The map key in $mapName \"$key\" does not match the regular expression \"${pattern.pattern}\"",
                        location = SourceLocation(
                            context.openApi.document.source,
                            "#/components/$mapName/${SourceLocation.escapePointerFragment(key)}",
                        ),
                    )
                }
            }
        }
    }
}
