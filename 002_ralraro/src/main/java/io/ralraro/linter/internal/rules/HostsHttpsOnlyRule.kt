package io.ralraro.linter.internal.rules

import io.ralraro.linter.internal.core.LintContext
import io.ralraro.linter.internal.core.LintRule
import io.ralraro.linter.internal.core.RuleCategory
import io.ralraro.linter.internal.core.RulePreset
import io.ralraro.linter.internal.core.RuleStage
import io.ralraro.linter.internal.model.LintSeverity
import io.ralraro.linter.internal.model.RuleConfig
import io.ralraro.linter.internal.model.RuleMaturityLevel

class HostsHttpsOnlyRule : LintRule {
    override val ruleId: String = "hosts-https-only"
    override val maturity: RuleMaturityLevel = RuleMaturityLevel.gold
    override val category: RuleCategory = RuleCategory.SECURITY
    override val stage: RuleStage = RuleStage.C

    override fun configFor(preset: RulePreset): RuleConfig =
        when (preset) {
            RulePreset.STARTER -> RuleConfig.SeverityOnly(LintSeverity.off)
            RulePreset.LENIENT -> RuleConfig.SeverityOnly(LintSeverity.error)
            RulePreset.RECOMMENDED -> RuleConfig.SeverityOnly(LintSeverity.error)
            RulePreset.STRICT -> RuleConfig.SeverityOnly(LintSeverity.error)
            RulePreset.COMPLETE -> RuleConfig.SeverityOnly(LintSeverity.error)
        }

    override fun lint(
        context: LintContext,
        config: RuleConfig,
    ) {
        context.ast.servers
            .filter { server -> server.url != null && !server.url.startsWith("https://") }
            .forEach { server ->
                LintReporter.report(
                    context,
                    ruleId,
                    config,
                    "ALL requests MUST go through `https` protocol only.",
                    server.node.child("url"),
                )
            }
    }
}
