/*
 * Flags GET operations under paths that declare a requestBody, and reports at the operation's
 * requestBody child location. Severity depends on the profile: warn for STARTER and error for
 * every other profile. The onlyRequiredBody option narrows the check to bodies whose required
 * field is true.
 */
package io.ralraro.linter.internal.rules

import io.ralraro.linter.internal.core.LintContext
import io.ralraro.linter.internal.core.Level
import io.ralraro.linter.internal.core.LocationKind
import io.ralraro.linter.internal.core.Profile
import io.ralraro.linter.internal.core.Rule
import io.ralraro.linter.internal.core.Scope
import io.ralraro.linter.internal.model.RuleConfig
import io.ralraro.linter.internal.model.RuleMaturityLevel

class GetRequestBodyDisallowedRule : Rule {
    override val ruleId = "get-request-body-disallowed"
    override val maturity = RuleMaturityLevel.gold
    override val scope = Scope.OPERATIONS
    override val level = Level.C

    override fun configFor(profile: Profile): RuleConfig = when (profile) {
        Profile.STARTER     -> RuleConfig.SeverityOnly(io.ralraro.linter.internal.model.LintSeverity.warn)
        Profile.LENIENT     -> RuleConfig.SeverityOnly(io.ralraro.linter.internal.model.LintSeverity.error)
        Profile.RECOMMENDED -> RuleConfig.SeverityOnly(io.ralraro.linter.internal.model.LintSeverity.error)
        Profile.STRICT      -> RuleConfig.SeverityOnly(io.ralraro.linter.internal.model.LintSeverity.error)
        Profile.COMPLETE    -> RuleConfig.SeverityOnly(io.ralraro.linter.internal.model.LintSeverity.error)
    }

    override fun check(context: LintContext, config: RuleConfig) {
        // Only a Boolean true turns the option on; a string "true" or a missing option leaves
        // every GET body reported.
        val onlyRequiredBody = config.options["onlyRequiredBody"] == true

        context.openApi.operations.forEach { operation ->
            if (operation.kind != LocationKind.PATH) return@forEach
            if (operation.method.name.lowercase() != "get") return@forEach

            // An operation without a parsed node is skipped rather than reported.
            val operationNode = context.nodes[operation.location] ?: return@forEach
            if (!operationNode.has("requestBody")) return@forEach
            // A missing or non-boolean required field reads as false, so when the option is on,
            // such a body is not reported.
            if (onlyRequiredBody && !operationNode.path("requestBody").path("required").asBoolean(false)) return@forEach

            context.report(
                ruleId, config,
                "GET operations must not define a requestBody in OAS 3.x.x",
                operation.location.child("requestBody")
            )
        }
    }
}
