/*
 * Checks each 4xx response in the document for an RFC 7807 problem body: it needs
 * application/problem+json content with a schema, and that schema should be an object with type
 * and title properties. Missing content or a missing schema ends the checks for that response. The
 * last three checks run independently, so one response can yield up to three failures.
 */
package io.ralraro.linter.rule

import io.ralraro.linter.engine.LintContext
import io.ralraro.linter.engine.Rule
import io.ralraro.linter.model.RuleConfig
import io.ralraro.linter.openapi.OpenApiSchemaSupport

class Operation4xxProblemDetailsRfc7807Rule : Rule {
    override val id: String = "operation-4xx-problem-details-rfc7807"
    override fun evaluate(context: LintContext, config: RuleConfig) {
        // Kotlin's matches needs the whole status code to fit the pattern, so 404, 4XX and 4xx
        // pass while 40 or 4000 do not.
        val responses = OpenApiSchemaSupport.responseEntries(context.openApi)
            .filter { it.statusCode.matches(Regex("4[Xx0-9]{2}")) }

        responses.forEach { entry ->
            val content = entry.response.content?.get("application/problem+json")
            if (content == null) {
                context.collateFailure(
                    id,
                    config,
                    "Response `4xx` must have content-type `application/problem+json`.",
                    entry.location,
                )
                return@forEach
            }

            val schema = content.schema
            if (schema == null) {
                // In the JSON pointer, ~1 stands for the slash inside the media type name, as JSON
                // Pointer escaping requires.
                context.collateFailure(
                    id,
                    config,
                    "Problem response must define a schema.",
                    entry.location.copy(pointer = entry.location.pointer + "/content/application~1problem+json/schema"),
                )
                return@forEach
            }

            // A non-object type is reported but does not stop the property checks below.
            if (schema.type != "object") {
                context.collateFailure(
                    id,
                    config,
                    "Problem response schema should be an object.",
                    entry.location.copy(
                        pointer = entry.location.pointer + "/content/application~1problem+json/schema/type",
                    ),
                )
            }

            // A schema with no properties map counts as missing both type and title, giving two
            // failures.
            val properties = schema.properties ?: emptyMap()
            if (properties["type"] == null) {
                context.collateFailure(
                    id,
                    config,
                    "Problem response object must contain a `type` property.",
                    entry.location.copy(
                        pointer = entry.location.pointer + "/content/application~1problem+json/schema/properties",
                    ),
                )
            }

            if ((schema.properties ?: emptyMap())["title"] == null) {
                context.collateFailure(
                    id,
                    config,
                    "Problem response object must contain a `title` property.",
                    entry.location.copy(
                        pointer = entry.location.pointer + "/content/application~1problem+json/schema/properties",
                    ),
                )
            }
        }
    }
}
