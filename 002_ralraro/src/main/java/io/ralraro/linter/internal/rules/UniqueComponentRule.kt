/*
 * Detects components that share a name within one section of the OpenAPI components, across the
 * root document and the documents it references. A collector records each component it reaches
 * while walking references. It files them in a map keyed by section and normalized name, whose
 * values are sets of distinct location strings, and a second map keeps the SourceLocation for each
 * of those strings. Reporting waits until the walk finishes the root document. Then every name
 * with two or more locations yields one report per location, each listing the others.
 */
package io.ralraro.linter.internal.rules

import io.ralraro.linter.internal.checks.PathRuleBase
import io.ralraro.linter.internal.checks.ReferenceEvent
import io.ralraro.linter.internal.checks.ReferenceKind
import io.ralraro.linter.internal.checks.ReferenceVisitor
import io.ralraro.linter.internal.core.LintContext
import io.ralraro.linter.internal.model.RuleConfig
import io.ralraro.linter.internal.model.SourceLocation

abstract class UniqueComponentRule : PathRuleBase {
    override fun createVisitor(context: LintContext, config: RuleConfig): ReferenceVisitor =
        UniqueComponentCollector(config, context, this)

    private class UniqueComponentCollector(
        private val config: RuleConfig,
        private val context: LintContext,
        private val rule: UniqueComponentRule
    ) : ReferenceVisitor {
        /**
         * Keyed by section and lowercased, extension-free name, with values kept in insertion
         * order; because the values form a set, the same component reached twice through different
         * references counts only once.
         */
        private val componentsByKey = linkedMapOf<Pair<String, String>, MutableSet<String>>()
        private val locationsByPath = linkedMapOf<String, SourceLocation>()
        /**
         * Holds each section whose option is anything other than "off"; a missing option, or a
         * config that is not Detailed, leaves that section enabled.
         */
        private val enabledSections: Set<String>

        init {
            val detailedConfig = config as? RuleConfig.Detailed
            val schemas = detailedConfig?.options?.get("schemas")?.toString() ?: "on"
            val parameters = detailedConfig?.options?.get("parameters")?.toString() ?: "on"
            val responses = detailedConfig?.options?.get("responses")?.toString() ?: "on"
            val requestBodies = detailedConfig?.options?.get("requestBodies")?.toString() ?: "on"
            enabledSections = buildSet {
                if (schemas != "off")       add("schemas")
                if (parameters != "off")    add("parameters")
                if (responses != "off")     add("responses")
                if (requestBodies != "off") add("requestBodies")
            }
        }

        override fun visit(event: ReferenceEvent) {
            val pointer = event.location.pointer.orEmpty()
            // Example: "#/components/schemas/Pet" splits into [components, schemas, Pet] and
            // passes the three-part check below, while a deeper pointer, such as one into a schema
            // property, has more parts and falls through.
            val parts = pointer.removePrefix("#/").split('/')

            if (parts.size == 3 && parts[0] == "components") {
                val section = parts[1]
                if (section !in enabledSections) return
                recordComponent(section, parts[2], event.location)
            } else if (event.parent != null && event.location.pointer == event.anchor?.pointer) {
                // A whole document referenced as a component: the file name serves as the component name
                val section = when (event.kind) {
                    ReferenceKind.SCHEMA       -> "schemas"
                    ReferenceKind.PARAMETER    -> "parameters"
                    ReferenceKind.RESPONSE     -> "responses"
                    ReferenceKind.REQUEST_BODY -> "requestBodies"
                    else                       -> null
                }
                // Reached when a parent references a whole document, meaning the pointer equals
                // the anchor's; the reference kind picks the section, and any other kind is
                // ignored.
                if (section != null && section in enabledSections) {
                    recordComponent(section, documentKey(event.location), event.location)
                }
            }
        }

        override fun finish(event: ReferenceEvent) {
            if (event.kind != ReferenceKind.DOCUMENT) return
            // Only the end of the root document triggers reporting, so every referenced file has
            // been recorded by then; finishing any other document does nothing.
            if (event.location.source.absoluteRef != context.openApi.source.absoluteRef) return

            componentsByKey.forEach { (key, locations) ->
                val (section, nameOrDoc) = key
                // A single location means the name is unique in its section.
                if (locations.size < 2) return@forEach
                locations.forEach { path ->
                    val location = locationsByPath[path] ?: return@forEach
                    val otherLocations = locations
                        .filterNot { it == path }
                        .joinToString("\n") { "- $it" }
                    context.reporter.report(
                        rule.ruleId,
                        severityOf(config),
                        "Component '$section/$nameOrDoc' is not unique. It is also defined at:\n$otherLocations",
                        location
                    )
                }
            }
        }

        private fun recordComponent(section: String, name: String, location: SourceLocation) {
            val normalizedName = normalizeComponentName(name)
            val key = section to normalizedName
            val pointer = location.pointer.orEmpty()
            // An empty or root-only pointer stands for the whole file, so the key is just the
            // absolute ref; otherwise the pointer is appended, as in
            // "api.yaml#/components/schemas/Pet".
            val locationKey = if (pointer.isEmpty() || pointer == "#" || pointer == "#/") {
                location.source.absoluteRef
            } else {
                location.source.absoluteRef + pointer
            }
            componentsByKey
                .computeIfAbsent(key) { linkedSetOf() }
                .add(locationKey)
            // If the same location string is recorded again, the later SourceLocation replaces the
            // stored one.
            locationsByPath[locationKey] = location
        }

        private fun documentKey(location: SourceLocation): String {
            val pointer = location.pointer.orEmpty()
            val absoluteRef = location.source.absoluteRef
            val fullRef = if (pointer.isEmpty() || pointer == "#" || pointer == "#/") {
                absoluteRef
            } else {
                absoluteRef + pointer
            }
            // Example: absoluteRef "schemas/Pet.yaml" with an empty pointer gives "Pet.yaml", then
            // "Pet" once the text after the last dot is dropped.
            return fullRef
                .substringAfterLast('/')
                .removeSuffix("/")
                .removeSuffix("#")
                .removeSuffix("#/")
                .substringBeforeLast('.')
        }

        /**
         * Lowercasing after dropping a file extension makes "Pet" and "pet.yaml" land on the same
         * key, "pet", while dotted names such as "a.Pet" and "a.Order" stay apart.
         */
        private fun normalizeComponentName(name: String): String =
            name
                .removeSuffix("/")
                .removeSuffix("#")
                .removeSuffix("#/")
                .replace(Regex("""\.(ya?ml|json)$"""), "")
                .lowercase()
    }
}
