package io.ralraro.linter.internal.rules

import io.ralraro.linter.internal.api.LintContext
import io.ralraro.linter.internal.api.LintLevel
import io.ralraro.linter.internal.api.LintRule
import io.ralraro.linter.internal.api.RuleGroup
import io.ralraro.linter.internal.api.SpecSection
import io.ralraro.linter.internal.model.LintSeverity
import io.ralraro.linter.internal.model.RuleConfig
import io.ralraro.linter.internal.model.RuleMaturityLevel

class HostsHttpsOnlyRule : LintRule {
    override val ruleId: String = "hosts-https-only"
    override val maturity: RuleMaturityLevel = RuleMaturityLevel.gold
    override val category: SpecSection = SpecSection.SECURITY
    override val scope: RuleGroup = RuleGroup.C

    override fun configFor(level: LintLevel): RuleConfig = when (level) {
        LintLevel.STARTER -> RuleConfig.SeverityOnly(LintSeverity.off)
        LintLevel.LENIENT -> RuleConfig.SeverityOnly(LintSeverity.error)
        LintLevel.RECOMMENDED -> RuleConfig.SeverityOnly(LintSeverity.error)
        LintLevel.STRICT -> RuleConfig.SeverityOnly(LintSeverity.error)
        LintLevel.COMPLETE -> RuleConfig.SeverityOnly(LintSeverity.error)
    }

    override fun check(context: LintContext, config: RuleConfig) {
        // Filtering before reporting keeps the reports in the same order as the servers in the
        // model.
        val insecureServers = context.model.servers.filter { server ->
            val url = server.url
            url != null && !url.startsWith("https://")
        }
        insecureServers.forEach { server ->
            context.report(
                ruleId = ruleId,
                ruleConfig = config,
                message = "ALL requests MUST go through `https` protocol only.",
                location = server.location.child("url"),
            )
        }
    }
}
