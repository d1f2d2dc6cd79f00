/*
 * Checks each schema reached from the raw root whose pattern has a length that can be worked out,
 * comparing that length with the schema's minLength and maxLength. literalLengthBounds turns a
 * pattern into a minimum and maximum string length, or gives null when it cannot.
 * checkPatternLength compares those bounds with the numeric length limits and collates each
 * conflict at the schema's pattern pointer.
 */
package io.ralraro.linter.rule

import com.fasterxml.jackson.databind.JsonNode
import io.ralraro.linter.engine.LintContext
import io.ralraro.linter.engine.Rule
import io.ralraro.linter.model.RuleConfig
import io.ralraro.linter.model.SourceLocation
import io.ralraro.linter.pointer
import io.ralraro.linter.visitSchemas

class RalraroPatternLengthIncompatibleRule : Rule {
    override val id = "ralraro/pattern-length-incompatible"

    override fun evaluate(context: LintContext, config: RuleConfig) {
        val rawRoot = context.openApiServices.rawRoot() ?: return
        visitSchemas(rawRoot) { schema, location ->
            checkPatternLength(context, config, schema, location)
        }
    }

    /**
     * A null max means no upper bound and turns off the minLength check, while the literal case
     * sets min and max to the same value.
     */
    private data class RegexLengthBounds(
        val min: Long,
        val max: Long?
    )

    private fun checkPatternLength(context: LintContext, config: RuleConfig, schema: JsonNode, location: List<Any>) {
        val pattern = schema.path("pattern").asText(null) ?: return
        val lengthBounds = literalLengthBounds(pattern) ?: return

        /**
         * A non-numeric minLength is ignored. Example: pattern abc gives bounds 3..3, so minLength
         * 5 is reported because 5 > 3.
         */
        val minLength = schema.path("minLength").takeIf(JsonNode::isNumber)?.asLong()
        if (minLength != null && lengthBounds.max != null && minLength > lengthBounds.max) {
            context.collateFailureWithoutResolution(
                id,
                config,
                "longest pattern generation is shorter than minLength of $minLength\n" +
                    "minLength $minLength cannot be greater than the length of longest possible string that matches regex $pattern",
                SourceLocation(context.openApi.document.source, pointer(location) + "/pattern")
            )
        }

        val maxLength = schema.path("maxLength").takeIf(JsonNode::isNumber)?.asLong()
        /**
         * Example: pattern abc with maxLength 2 is reported because the shortest match, 3, is
         * greater than 2.
         */
        if (maxLength != null && lengthBounds.min > maxLength) {
            context.collateFailureWithoutResolution(
                id,
                config,
                "shortest pattern generation is longer than maxLength of $maxLength\n" +
                    "maxLength $maxLength cannot be less than the length of shortest possible string that matches regex $pattern",
                SourceLocation(context.openApi.document.source, pointer(location) + "/pattern")
            )
        }
    }

    // Only patterns without regex metacharacters have a known, fixed length.
    private fun literalLengthBounds(pattern: String): RegexLengthBounds? {
        // Characters outside this set count as one character each, dot included; the anchors
        // caret and dollar match no character and are not counted.
        val unsupportedTokenRegex = Regex("""[\[\]()*+?|\\{}]""")
        if (unsupportedTokenRegex.containsMatchIn(pattern)) {
            return null
        }
        val length = pattern.count { it != '^' && it != '$' }.toLong()
        return RegexLengthBounds(min = length, max = length)
    }
}
