/*
 * Reports redirect responses of the current operation that do not declare a `Location` header.
 * Each response the extractor yields for the operation is judged by its status-code key, and each
 * finding points at that response's `headers` field.
 */
package io.ralraro.linter.internal.rules

import io.ralraro.linter.internal.api.LintContext
import io.ralraro.linter.internal.api.LintLevel
import io.ralraro.linter.internal.api.LintRule
import io.ralraro.linter.internal.api.RuleGroup
import io.ralraro.linter.internal.api.SpecSection
import io.ralraro.linter.internal.ast.ComponentExtractor
import io.ralraro.linter.internal.model.LintSeverity
import io.ralraro.linter.internal.model.RuleConfig
import io.ralraro.linter.internal.model.RuleMaturityLevel

class Redirect3xxLocationRule : LintRule {
  override val ruleId: String = "3xx-no-link-location"
  override val maturity: RuleMaturityLevel = RuleMaturityLevel.gold
  override val scope: SpecSection = SpecSection.OPERATIONS
  override val kind: RuleGroup = RuleGroup.C

  /**
   * Off at STARTER, and an error at every other level.
   */
  override fun configFor(level: LintLevel): RuleConfig = when (level) {
    LintLevel.STARTER -> RuleConfig.SeverityOnly(LintSeverity.off)
    LintLevel.LENIENT -> RuleConfig.SeverityOnly(LintSeverity.error)
    LintLevel.RECOMMENDED -> RuleConfig.SeverityOnly(LintSeverity.error)
    LintLevel.STRICT -> RuleConfig.SeverityOnly(LintSeverity.error)
    LintLevel.COMPLETE -> RuleConfig.SeverityOnly(LintSeverity.error)
  }

  override fun lint(context: LintContext, config: RuleConfig) {
    ComponentExtractor.extract(context.operation).forEach { responseComponent ->
      val code = responseComponent.statusCode
      // The code is a string key. "301" or "307" without `Location` is reported, "304" Not
      // Modified is exempt, and any other key starting with "3", such as a "3XX" range, is checked
      // as well.
      if (code.startsWith("3") && code != "304" && !HeaderHelper.hasHeader(responseComponent.response, "Location")) {
        RuleReporter.report(
          context = context,
          ruleId = ruleId,
          config = config,
          message = "3xx redirect responses should define `Location` header.",
          location = responseComponent.location.child("headers")
        )
      }
    }
  }
}
