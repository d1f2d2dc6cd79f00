/*
 * Checks that a license object under #/info has a non-blank url or, for OpenAPI 3.1 and 3.2, a
 * non-blank url or identifier. The failure is reported at #/info/license with a message matching
 * the version.
 */
package io.ralraro.linter.rule

import io.ralraro.linter.config.OpenApiVersion
import io.ralraro.linter.engine.LintContext
import io.ralraro.linter.engine.Rule
import io.ralraro.linter.model.RuleConfig
import io.ralraro.linter.model.SourceLocation

class InfoLicenseStrictRule : Rule {
    override val id: String = "info-license-strict"

    override fun evaluate(context: LintContext, config: RuleConfig) {
        // A missing or non-object license ends the check with no failure.
        val license = context.openApiServices.rawNodeAt("#/info/license")?.takeIf { it.isObject } ?: return
        val isValid = when (context.openApi.document.version) {
            OpenApiVersion.OAS3_1,
            OpenApiVersion.OAS3_2 -> {
                // Non-text or blank values count as absent; for example license {identifier:
                // 'MIT'} passes here but fails in the else branch.
                license.path("url").takeIf { it.isTextual }?.asText()?.isNotBlank() == true ||
                    license.path("identifier").takeIf { it.isTextual }?.asText()?.isNotBlank() == true
            }
            else -> license.path("url").takeIf { it.isTextual }?.asText()?.isNotBlank() == true
        }
        if (isValid) return

        // The message follows the same version split as the validity check above.
        val message = when (context.openApi.document.version) {
            OpenApiVersion.OAS3_1,
            OpenApiVersion.OAS3_2 -> {
                "License object should contain one of the fields: `url`, `identifier`."
            }
            else -> "License object should contain `url` field."
        }

        context.collateFailure(
            id,
            config,
            message,
            SourceLocation(context.openApi.document.source, "#/info/license"),
        )
    }
}
