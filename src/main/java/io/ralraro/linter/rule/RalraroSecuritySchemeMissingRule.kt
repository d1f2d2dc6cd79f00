/*
 * Reports security requirement names that have no entry under components.securitySchemes, checking
 * each operation's own security array and then the root security array, with one failure per
 * missing name pointing at that name inside its requirement object.
 */
package io.ralraro.linter.rule

import io.ralraro.linter.engine.LintContext
import io.ralraro.linter.engine.Rule
import io.ralraro.linter.isObject
import io.ralraro.linter.model.RuleConfig
import io.ralraro.linter.model.SourceLocation
import io.ralraro.linter.pointer
import io.ralraro.linter.rawOperationEntries

class RalraroSecuritySchemeMissingRule : Rule {
    override val id = "ralraro/security-scheme-missing"

    override fun evaluate(context: LintContext, config: RuleConfig) {
        val raw = context.openApiServices.rawRoot() ?: return
        val securitySchemes = raw.path("components").path("securitySchemes")
        // With no securitySchemes object, nothing is reported even when requirements name schemes.
        if (!isObject(securitySchemes)) return

        rawOperationEntries(raw).forEach { operation ->
            if (!operation.operation.has("security")) return@forEach
            val securityNode = operation.operation.path("security")
            // Operations without a security array are skipped here; the root requirements they
            // inherit are covered by the root pass below.
            if (!securityNode.isArray) return@forEach

            // The index is the requirement's position in the array, so a name missing from the
            // second object points at security/1/<name>.
            securityNode.forEachIndexed { index, securityRequirement ->
                securityRequirement.fieldNames().asSequence().forEach { securityName ->
                    if (!securitySchemes.has(securityName)) {
                        context.collateFailureWithoutResolution(
                            ruleId = id,
                            ruleConfig = config,
                            defaultMessage = "Didn't find Security schema with name $securityName, ignoring this scheme",
                            location = SourceLocation(
                                context.openApi.document.source,
                                pointer(operation.path + listOf("security", index, securityName)),
                            ),
                        )
                    }
                }
            }
        }

        // Root requirements are checked on their own, so a name missing at both levels is reported
        // once per place it appears.
        val rootSecurity = raw.path("security")
        if (!rootSecurity.isArray) return

        rootSecurity.forEachIndexed { index, securityRequirement ->
            securityRequirement.fieldNames().asSequence().forEach { securityName ->
                if (!securitySchemes.has(securityName)) {
                    // This pointer is built by hand with the name passed through
                    // SourceLocation.escapePointerFragment, whereas the operation branch uses
                    // pointer().
                    context.collateFailureWithoutResolution(
                        ruleId = id,
                        ruleConfig = config,
                        defaultMessage = "Didn't find Security schema with name $securityName, ignoring this scheme",
                        location = SourceLocation(
                            context.openApi.document.source,
                            "#/security/$index/${SourceLocation.escapePointerFragment(securityName)}",
                        ),
                    )
                }
            }
        }
    }
}
