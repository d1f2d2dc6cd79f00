/*
 * Reports components under `#/components` that no schema `$ref` points to. `check` can first build
 * a set of discriminator-family schemas to exempt. It then walks the schema refs from
 * `lintContext.traversal` and records, for each component type, the name segment of every local
 * component ref. Finally it compares each component listed by `ComponentExtractor` against that
 * map. Callbacks, securitySchemes and links are never reported, and each report points at
 * `#/components/<type>/<name>` in the main document.
 */
package io.ralraro.linter.internal.rules

import io.ralraro.linter.internal.api.LintContext
import io.ralraro.linter.internal.api.LintLevel
import io.ralraro.linter.internal.api.LintRule
import io.ralraro.linter.internal.api.ParseMode
import io.ralraro.linter.internal.api.RuleGroup
import io.ralraro.linter.internal.api.SpecSection
import io.ralraro.linter.internal.ast.ComponentExtractor
import io.ralraro.linter.internal.ast.RefLookup
import io.ralraro.linter.internal.model.LintSeverity
import io.ralraro.linter.internal.model.RuleConfig
import io.ralraro.linter.internal.model.RuleMaturityLevel
import io.ralraro.linter.internal.model.SourceLocation

class UnusedComponentsRule : LintRule {
    override val ruleId: String = "no-unused-components"
    override val maturity: RuleMaturityLevel = RuleMaturityLevel.silver
    override val category: SpecSection = SpecSection.METADATA
    override val scope: RuleGroup = RuleGroup.R

    override fun defaultConfig(level: LintLevel): RuleConfig {
        return when (level) {
            LintLevel.STARTER -> RuleConfig.SeverityOnly(LintSeverity.warn)
            // Only STARTER downgrades an unused component to a warning; every other level makes it
            // an error.
            LintLevel.LENIENT, LintLevel.RECOMMENDED, LintLevel.STRICT, LintLevel.COMPLETE -> RuleConfig.SeverityOnly(
                LintSeverity.error,
            )
        }
    }

    override val inputMode: ParseMode = ParseMode.RAW_WITH_REFS

    override fun check(lintContext: LintContext, config: RuleConfig) {
        val usedComponents = mutableMapOf<String, MutableSet<String>>()
        // The option must equal the boolean true. A missing option or any other value, such as the
        // string "true", leaves the exemption set empty.
        val ignoredSchemas = if (config.options["ignoreDiscriminatorFamily"] == true) {
            ignoredSchemaFamily(lintContext)
        } else {
            emptySet()
        }

        // Usage is collected in full before the components are listed, so the comparison below
        // sees every recorded ref.
        lintContext.traversal.visitSchemaRefs { refNode ->
            recordComponentRef(usedComponents, refNode)
        }

        val componentsMap = ComponentExtractor.extract(lintContext.spec.document)

        componentsMap.forEach { (componentType, items) ->
            if (componentType == "callbacks" || componentType == "securitySchemes" || componentType == "links") return@forEach
            items.forEach { item ->
                if (componentType == "schemas" && item in ignoredSchemas) return@forEach
                // A type with no recorded refs falls back to an empty set, so all components of
                // that type are reported.
                val usedSet = usedComponents[componentType] ?: emptySet<String>()
                if (!usedSet.contains(item)) {
                    RuleReporter.report(
                        lintContext,
                        ruleId,
                        config,
                        "Component: \"$item\" is never used.",
                        SourceLocation(lintContext.spec.document.source, "#/components/$componentType/$item"),
                    )
                }
            }
        }
    }

    // Collects schemas that declare a discriminator, plus schemas that extend one of them via allOf.
    private fun ignoredSchemaFamily(lintContext: LintContext): Set<String> {
        // With no root node, or no `components.schemas` object, nothing is exempted.
        val root = lintContext.traversal.root ?: return emptySet()
        val schemas = root.path("components").path("schemas")
        if (!schemas.isObject) return emptySet()

        val discriminated = schemas.properties()
            .asSequence()
            .filter { (_, value) -> value.path("discriminator").isObject }
            .map { it.key }
            .toSet()
        if (discriminated.isEmpty()) return emptySet()

        val family = discriminated.toMutableSet()
        // Add schemas whose allOf references a discriminated schema.
        schemas.properties().forEach { (name, schemaNode) ->
            val allOf = schemaNode.path("allOf")
            if (!allOf.isArray) return@forEach
            // Membership is tested against `discriminated`, not the growing `family`. Only schemas
            // that directly extend a discriminated schema are added; a schema extending one of
            // those subschemas is not.
            val referencesDiscriminated = allOf.any { member ->
                val ref = member.path("\$ref")
                if (!ref.isTextual) return@any false
                componentRefRegex.matchEntire(ref.asText())?.let { match ->
                    val componentType = match.groupValues[1]
                    // `substringBefore('/')` keeps only the component name. For example,
                    // `#/components/schemas/Pet/properties/id` yields target `Pet`.
                    val target = match.groupValues[2].substringBefore('/')
                    componentType == "schemas" && target in discriminated
                } ?: false
            }
            if (referencesDiscriminated) family.add(name)
        }
        return family
    }

    private fun recordComponentRef(
        usedComponents: MutableMap<String, MutableSet<String>>,
        refNode: RefLookup.SchemaRefNode,
    ) {
        val node = refNode.node
        if (!node.isObject) return
        // Non-object nodes, and objects whose `$ref` is missing or not text, are ignored.
        val refText = node.get("\$ref")?.takeIf { it.isTextual }?.asText() ?: return
        // `matchEntire` needs the whole ref to start with `#/components/`. A ref into another
        // file, such as `other.yaml#/components/schemas/Pet`, does not match and records no use.
        val componentRefMatch = componentRefRegex.matchEntire(refText) ?: return
        val componentType = componentRefMatch.groupValues[1]
        // As in the family check, a deep ref like `#/components/schemas/Pet/properties/id` counts
        // as a use of `Pet`.
        val componentName = componentRefMatch.groupValues[2].substringBefore('/')
        usedComponents.getOrPut(componentType) { mutableSetOf() }.add(componentName)
    }

    private companion object {
        /**
         * Group 1 is the component type, a single segment without slashes. Group 2 is the rest of
         * the path, which may hold further slashes.
         */
        val componentRefRegex = Regex("#\\/components\\/([^\\/]+)\\/(.+)")
    }
}
