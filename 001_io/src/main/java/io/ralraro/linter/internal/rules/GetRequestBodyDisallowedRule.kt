/*
 * Reports GET operations that declare a requestBody. The presence check and the optional required
 * flag are read from the raw document node of each operation rather than from the parsed model.
 * Only operations whose parameterLocation is PATH are examined, and each finding points at the
 * operation's requestBody child.
 */
package io.ralraro.linter.internal.rules

import io.ralraro.linter.internal.api.LintContext
import io.ralraro.linter.internal.api.LintLevel
import io.ralraro.linter.internal.api.LintRule
import io.ralraro.linter.internal.api.ParameterLocation
import io.ralraro.linter.internal.api.RuleGroup
import io.ralraro.linter.internal.api.SpecSection
import io.ralraro.linter.internal.model.LintSeverity
import io.ralraro.linter.internal.model.RuleConfig
import io.ralraro.linter.internal.model.RuleMaturityLevel

internal class GetRequestBodyDisallowedRule : LintRule {
    override val id: String = "get-request-body-disallowed"
    override val maturity: RuleMaturityLevel = RuleMaturityLevel.gold
    override val scope: SpecSection = SpecSection.OPERATIONS
    override val target: RuleGroup = RuleGroup.C

    /**
     * Starter level only warns, and every other level treats a body on GET as an error.
     */
    override fun defaultConfig(level: LintLevel): RuleConfig = when (level) {
        LintLevel.STARTER -> RuleConfig.SeverityOnly(severity = LintSeverity.warn)
        LintLevel.LENIENT -> RuleConfig.SeverityOnly(severity = LintSeverity.error)
        LintLevel.RECOMMENDED -> RuleConfig.SeverityOnly(severity = LintSeverity.error)
        LintLevel.STRICT -> RuleConfig.SeverityOnly(severity = LintSeverity.error)
        LintLevel.COMPLETE -> RuleConfig.SeverityOnly(severity = LintSeverity.error)
    }

    override fun checkRule(context: LintContext, config: RuleConfig) {
        // Only a Boolean true turns the option on; a missing key or any other value, such as the
        // string "true", leaves it off.
        val onlyRequiredBody = config.options["onlyRequiredBody"] == true

        context.spec.operations
            .filter { it.parameterLocation == ParameterLocation.PATH }
            .filter { it.method.name.lowercase() == "get" }
            .forEach { operation ->
                val operationNode = context.document.nodeAt(operation.sourceLocation) ?: return@forEach
                if (!operationNode.has("requestBody")) return@forEach
                // path() and asBoolean(false) make a missing required flag read as false, so with
                // the option on, a body without required: true is not reported.
                if (onlyRequiredBody && !operationNode.path("requestBody").path("required").asBoolean(false)) return@forEach

                RuleReporter.report(
                    context = context,
                    ruleId = id,
                    config = config,
                    message = "GET operations must not define a requestBody in OAS 3.x.x",
                    location = operation.sourceLocation.child("requestBody"),
                )
            }
    }
}
