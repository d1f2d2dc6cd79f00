/*
 * Checks each 4xx response found by `ComponentExtractor.responses` against a problem-details
 * shape. The response needs an `application/problem+json` media type, that media type needs a
 * schema, and the schema should be an object with `type` and `title` properties. A missing media
 * type or schema produces one report and stops the checks for that response. The object-type check
 * and the two property checks are independent, so one response can produce up to three reports.
 * The preset severity is off from STARTER to RECOMMENDED, warn at STRICT and error at COMPLETE.
 */
package io.ralraro.linter.internal.rules

import io.ralraro.linter.internal.api.LintContext
import io.ralraro.linter.internal.api.LintLevel
import io.ralraro.linter.internal.api.RuleGroup
import io.ralraro.linter.internal.api.SchemaAstRule
import io.ralraro.linter.internal.api.SpecSection
import io.ralraro.linter.internal.ast.ComponentExtractor
import io.ralraro.linter.internal.model.LintSeverity
import io.ralraro.linter.internal.model.RuleConfig
import io.ralraro.linter.internal.model.RuleMaturityLevel

class OperationProblemDetailsRule : SchemaAstRule {
    override val ruleName: String = "operation-4xx-problem-details-rfc7807"
    override val maturity: RuleMaturityLevel = RuleMaturityLevel.gold
    override val scope: SpecSection = SpecSection.OPERATIONS
    override val category: RuleGroup = RuleGroup.R

    override fun presetConfig(level: LintLevel): RuleConfig {
        return when (level) {
            LintLevel.STARTER -> RuleConfig.SeverityOnly(LintSeverity.off)
            LintLevel.LENIENT -> RuleConfig.SeverityOnly(LintSeverity.off)
            LintLevel.RECOMMENDED -> RuleConfig.SeverityOnly(LintSeverity.off)
            LintLevel.STRICT -> RuleConfig.SeverityOnly(LintSeverity.warn)
            LintLevel.COMPLETE -> RuleConfig.SeverityOnly(LintSeverity.error)
        }
    }

    override fun apply(
        context: LintContext,
        config: RuleConfig
    ) {
        // `matches` tests the whole string, so "404", "4XX", "4xx" and "4X0" are selected.
        // "default", "400 " and every 5xx code are not.
        val responses = ComponentExtractor.responses(context.ast).filter { entry ->
            entry.statusCode.matches("4[Xx0-9]{2}".toRegex())
        }

        responses.forEach { responseEntry ->
            val response = responseEntry.response
            // The lookup uses the exact map key, so a key with parameters or different casing
            // counts as missing. A null `content` map also counts as missing.
            val mediaType = response.content?.get("application/problem+json")
            if (mediaType == null) {
                RuleReporter.report(
                    context = context,
                    ruleName = ruleName,
                    config = config,
                    message = "Response `4xx` must have content-type `application/problem+json`.",
                    location = responseEntry.location
                )
                // Without the media type, the later checks have nothing to inspect, so the loop
                // moves to the next response.
                return@forEach
            }

            val schema = mediaType.schema
            if (schema == null) {
                // In the pointer, "~1" is the JSON Pointer escape for "/", so the segment names
                // the `application/problem+json` key.
                RuleReporter.report(
                    context = context,
                    ruleName = ruleName,
                    config = config,
                    message = "Problem response must define a schema.",
                    location = responseEntry.location.copy(
                        pointer = responseEntry.location.pointer + "/content/application~1problem+json/schema"
                    )
                )
                // With no schema there is no type or properties to check, so the loop skips to the
                // next response.
                return@forEach
            }

            val type = schema.type
            // A null type, such as in a schema built only from composition keywords, is also
            // reported here. The checks then continue rather than stopping.
            if (type != "object") {
                RuleReporter.report(
                    context = context,
                    ruleName = ruleName,
                    config = config,
                    message = "Problem response schema should be an object.",
                    location = responseEntry.location.copy(
                        pointer = responseEntry.location.pointer + "/content/application~1problem+json/schema/type"
                    )
                )
            }

            // With no properties map, both the `type` and the `title` checks below fail, giving
            // two reports.
            val properties = schema.properties ?: emptyMap()
            // Only the presence of the property key is tested, and the property's own schema is
            // not inspected. Both property findings point at the same `properties` pointer.
            if (properties["type"] == null) {
                RuleReporter.report(
                    context = context,
                    ruleName = ruleName,
                    config = config,
                    message = "Problem response object must contain a `type` property.",
                    location = responseEntry.location.copy(
                        pointer = responseEntry.location.pointer + "/content/application~1problem+json/schema/properties"
                    )
                )
            }
            // This check is independent of the `type` check above, so a schema missing both
            // properties gets two separate reports.
            if (properties["title"] == null) {
                RuleReporter.report(
                    context = context,
                    ruleName = ruleName,
                    config = config,
                    message = "Problem response object must contain a `title` property.",
                    location = responseEntry.location.copy(
                        pointer = responseEntry.location.pointer + "/content/application~1problem+json/schema/properties"
                    )
                )
            }
        }
    }
}
