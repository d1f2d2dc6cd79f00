/*
 * Flags OpenAPI components that share a section and a name, whether they are declared under
 * components or are the root of a referenced file of that kind. The visitor records each
 * occurrence during enter. Occurrences are grouped by section and normalized name, and each group
 * keeps the full source strings and their locations. When traversal leaves the root document,
 * every group with more than one distinct source produces one report per source, listing the
 * others. Options can switch off each of the four sections.
 */
package io.ralraro.linter.internal.rules

import io.ralraro.linter.internal.api.LintContext
import io.ralraro.linter.internal.api.LintLevel
import io.ralraro.linter.internal.api.RuleGroup
import io.ralraro.linter.internal.api.SpecSection
import io.ralraro.linter.internal.ast.AstNodeKind
import io.ralraro.linter.internal.ast.OpenApiAstVisitContext
import io.ralraro.linter.internal.ast.OpenApiAstVisitor
import io.ralraro.linter.internal.ast.SpecRule
import io.ralraro.linter.internal.model.LintSeverity
import io.ralraro.linter.internal.model.RuleConfig
import io.ralraro.linter.internal.model.RuleMaturityLevel
import io.ralraro.linter.internal.model.SourceLocation

class ComponentNameUniqueRule : SpecRule {
    override val ruleId: String = "component-name-unique"
    override val maturity: RuleMaturityLevel = RuleMaturityLevel.bronze
    override val category: SpecSection = SpecSection.METADATA
    override val code: RuleGroup = RuleGroup.R

    /**
     * Off up to RECOMMENDED, a warning at STRICT and an error at COMPLETE. Only a severity is set,
     * so with these defaults all four sections stay enabled.
     */
    override fun configFor(level: LintLevel): RuleConfig {
        return when (level) {
            LintLevel.STARTER -> RuleConfig.SeverityOnly(severity = LintSeverity.off)
            LintLevel.LENIENT -> RuleConfig.SeverityOnly(severity = LintSeverity.off)
            LintLevel.RECOMMENDED -> RuleConfig.SeverityOnly(severity = LintSeverity.off)
            LintLevel.STRICT -> RuleConfig.SeverityOnly(severity = LintSeverity.warn)
            LintLevel.COMPLETE -> RuleConfig.SeverityOnly(severity = LintSeverity.error)
        }
    }

    override fun createVisitor(context: LintContext, config: RuleConfig): OpenApiAstVisitor {
        // A section is dropped only when its option's string form is exactly "off". A missing
        // option, or a SeverityOnly config with no options at all, leaves the section enabled.
        val enabledSections = buildSet {
            val options = (config as? RuleConfig.Detailed)?.options.orEmpty()

            val schemasEnabled = options["schemas"]?.toString()?. let{it != "off"} ?: true
            val parametersEnabled = options["parameters"]?.toString()?. let{it != "off"} ?: true
            val responsesEnabled = options["responses"]?.toString()?. let{it != "off"} ?: true
            val requestBodiesEnabled = options["requestBodies"]?.toString()?. let{it != "off"} ?: true

            if (schemasEnabled) add("schemas")
            if (parametersEnabled) add("parameters")
            if (responsesEnabled) add("responses")
            if (requestBodiesEnabled) add("requestBodies")
        }

        return object : OpenApiAstVisitor {
            /**
             * Keyed by (section, normalized name). Each value holds the distinct full sources for
             * that pair in first-seen order, so a node visited twice from the same source counts
             * once.
             */
            private val duplicateGroups = linkedMapOf<Pair<String, String>, MutableSet<String>>()
            /**
             * Maps a full source string back to its location for reporting; a later visit of the
             * same source overwrites the earlier entry.
             */
            private val locations = linkedMapOf<String, SourceLocation>()

            override fun enter(visitContext: OpenApiAstVisitContext) {
                val pointer = visitContext.location.pointer.orEmpty()
                // For "#/components/schemas/Pet" this yields ["components", "schemas", "Pet"].
                // Deeper pointers, such as a property inside a schema, have more parts and fall
                // through.
                val parts = pointer.removePrefix("#/").split('/')

                // Returns for any three-part components pointer, even when its section is
                // disabled, so component definitions never reach the ref branch below.
                if (parts.size == 3 && parts[0] == "components") {
                    val section = parts[1]
                    if (section in enabledSections)  {
                        recordLocation(section, parts[2], visitContext.location)
                    }
                    return
                }
                // Handles a node with a ref site whose location pointer matches its origin's
                // pointer. Its name comes from the file name rather than from a components key.
                if (visitContext.refSite != null && visitContext.location.pointer == visitContext.origin.pointer) {
                    val section = when (visitContext.kind) {
                        AstNodeKind.SCHEMA -> "schemas"
                        AstNodeKind.PARAMETER -> "parameters"
                        AstNodeKind.RESPONSE -> "responses"
                        AstNodeKind.REQUEST_BODY -> "requestBodies"
                        else -> null
                    }
                    if (section != null && section in enabledSections) {
                        recordLocation(section, fileKeyOf(visitContext.location), visitContext.location)
                    }
                }
            }
            /**
             * Reports only when leaving the document node of the linted root source. Groups
             * gathered from referenced files are therefore reported together, once.
             */
            override fun leave(visitContext: OpenApiAstVisitContext) {
                if (visitContext.kind != AstNodeKind.DOCUMENT) return
                if (visitContext.location.source.absoluteRef != context.document.source.absoluteRef) return

                duplicateGroups.forEach { (key, sources) ->
                    val (section, componentName) = key
                    // A group with a single source is unique, so it is skipped.
                    if (sources.size <= 1) return@forEach

                    sources.forEach { source ->
                        val sourceLocation = locations[source] ?: return@forEach
                        // Each occurrence gets its own report naming all the other occurrences, so
                        // a pair of duplicates yields two problems.
                        val otherLocations = sources.filter { it != source }
                            .joinToString("\n") { "- ${it}" }

                        context.problems.report(
                            ruleId = ruleId,
                            severity = RuleReporter.severityFor(config),
                            message = "Component '$section/$componentName' is not unique. It is also defined at:\n$otherLocations",
                            location = sourceLocation
                        )
                    }
                }
            }

            private fun recordLocation(section: String, name: String, location: SourceLocation) {
                // Names are lowercased and lose a file extension. So "Pet" under components and a
                // file "Pet.yaml" both become "pet" and fall into one group.
                val normalizedName = normalizeFileKey(name)
                val fullSource = location.fullSource()
                duplicateGroups.getOrPut(section to normalizedName) { linkedSetOf() }
                    .add(fullSource)
                locations[fullSource] = location
            }

            private fun fileKeyOf(location: SourceLocation): String {
                // With an empty pointer, "/specs/Pet.yaml" gives "Pet.yaml" and then "Pet". A
                // source that carries a pointer yields the last pointer segment instead.
                return location.fullSource().substringAfterLast('/').removeSuffix("/").removeSuffix("#").removeSuffix("#/").substringBeforeLast('.')
            }

            private fun SourceLocation.fullSource(): String {
                val pointer = this.pointer.orEmpty()
                val sourceRef = this.source.absoluteRef
                // Empty, "#" and "#/" pointers all denote the whole file, so they map to the bare
                // source reference.
                return if (pointer.isEmpty() || pointer == "#" || pointer == "#/") sourceRef else sourceRef + pointer
            }

            private fun normalizeFileKey(name: String): String {
                return name.removeSuffix("/").removeSuffix("#").removeSuffix("#/").replace(Regex("""\.(ya?ml|json)$"""), "").lowercase()
            }
        }
    }
}
