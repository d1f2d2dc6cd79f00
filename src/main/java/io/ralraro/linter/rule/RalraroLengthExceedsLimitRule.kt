/*
 * Warns about string length limits above 4MB. It checks each schema that visitSchemas yields from
 * the raw root, testing minLength and maxLength separately. Each failure location is built from
 * the schema's pointer plus the field name.
 */
package io.ralraro.linter.rule

import io.ralraro.linter.engine.LintContext
import io.ralraro.linter.engine.Rule
import io.ralraro.linter.model.RuleConfig
import io.ralraro.linter.model.SourceLocation
import io.ralraro.linter.pointer
import io.ralraro.linter.visitSchemas

class RalraroLengthExceedsLimitRule : Rule {
    override val id: String = "ralraro/length-exceeds-limit"
    override fun evaluate(context: LintContext, config: RuleConfig) {
        // Without a raw root nothing is checked.
        val rawRoot = context.openApiServices.rawRoot() ?: return
        visitSchemas(rawRoot) { schema, parts ->
            reportLengthExceedsLimit(context, config, schema.path("minLength").takeIf { it.isNumber }?.asLong(), "minLength", parts)
            reportLengthExceedsLimit(context, config, schema.path("maxLength").takeIf { it.isNumber }?.asLong(), "maxLength", parts)
        }
    }

    private fun reportLengthExceedsLimit(
        context: LintContext,
        config: RuleConfig,
        length: Long?,
        fieldName: String,
        schemaParts: List<Any>,
    ) {
        // Null covers a missing or non-numeric value. Exactly 4194304 passes while 4194305 is
        // reported, and one schema can be reported twice, once per field.
        if (length == null || length <= MAX_LENGTH_LIMIT) return
        val schemaLocation = pointer(schemaParts)
        val location = SourceLocation(context.openApi.document.source, "$schemaLocation/$fieldName")
        context.collateFailureWithoutResolution(
            id,
            config,
            "The $fieldName of $length for $schemaLocation is very large.\nWe will use a more reasonable $fieldName of 4MB.\nBoundary testing will not be done for $fieldName, and string lengths generated for test or stub will not exceed 4MB in length.\nPlease review the $fieldName of $length on this field",
            location,
        )
    }

    companion object {
        /**
         * 1 shl 20 is 1048576, and times 4 that gives 4194304, the 4MB named in the message.
         */
        private const val MAX_LENGTH_LIMIT = ((1 shl 20) * 4)
    }
}
