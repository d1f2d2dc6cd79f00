/*
 * Finds schemas from the spec's components by the shape of their JSON pointer. A top-level schema
 * pointer has four slash-separated segments and a property pointer has six, so callers can pick
 * either set and then read a name back from a location's last segment.
 */
package io.ralraro.linter.internal.rules

import io.ralraro.linter.internal.api.LintContext
import io.ralraro.linter.internal.ast.ComponentExtractor
import io.ralraro.linter.internal.ast.LocatedSchema
import io.ralraro.linter.internal.model.SourceLocation

internal object SchemaPointers {
    /**
     * Accepts a lowercase letter followed by lowercase letters, digits or underscores, so
     * "user_id" matches but "userId" does not.
     */
    val snakeCaseRegex = Regex("^[a-z][a-z0-9_]*$")
    val camelCaseRegex = Regex("^[a-z][a-zA-Z0-9]*$")
    val camelCaseRegex2 = Regex("^[a-z][a-zA-Z0-9]*$")
    val digitStartRegex = Regex("^[0-9].*")

    private fun findPropertySchemaEntries(context: LintContext): List<LocatedSchema> =
        ComponentExtractor.extractSchemas(context.spec).filter { isSchemaPropertyPointer(it.location.pointer) }

    private fun findSchemaEntries(context: LintContext): List<LocatedSchema> =
        ComponentExtractor.extractSchemas(context.spec).filter {
            isComponentSchemaPointer(it.location.pointer) || isSchemaPropertyPointer(it.location.pointer)
        }

    fun propertySchemaEntries(context: LintContext): List<LocatedSchema> = findPropertySchemaEntries(context)

    fun schemaEntries(context: LintContext): List<LocatedSchema> = findSchemaEntries(context)

    // Matches "#/components/schemas/{name}"
    private fun isComponentSchemaPointer(pointer: String?): Boolean {
        if (pointer?.startsWith("#/components/schemas/") != true) return false
        // "#/components/schemas/Pet" splits into four pieces ("#", "components", "schemas",
        // "Pet"), and any deeper pointer has more pieces and is rejected.
        return pointer.split('/').size == 4
    }

    // Matches "#/components/schemas/{name}/properties/{property}"
    private fun isSchemaPropertyPointer(pointer: String?): Boolean {
        if (pointer?.startsWith("#/components/schemas/") != true) return false
        // "#/components/schemas/Pet/properties/name" splits into six pieces and contains
        // "/properties/", so it matches.
        return pointer.split('/').size == 6 && pointer.contains("/properties/")
    }

    /**
     * A null pointer gives an empty result, and ".../Pet/properties/name" gives "name".
     */
    private fun extractLastSegment(location: SourceLocation): String = location.pointer.orEmpty().substringAfterLast('/')

    fun lastSegment(location: SourceLocation): String = extractLastSegment(location)
}
