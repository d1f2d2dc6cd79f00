/*
 * Warns when a POST, PUT or PATCH operation has no `requestBody` key at all, but only in documents
 * that declare an OpenAPI 3 version. It walks every operation in the parsed document, finds each
 * one's node from its location, and reports at the operation itself.
 */
package io.ralraro.linter.internal.rules

import io.ralraro.linter.internal.api.LintContext
import io.ralraro.linter.internal.api.LintLevel
import io.ralraro.linter.internal.api.LintRule
import io.ralraro.linter.internal.api.RuleGroup
import io.ralraro.linter.internal.api.SpecSection
import io.ralraro.linter.internal.model.LintSeverity
import io.ralraro.linter.internal.model.RuleConfig
import io.ralraro.linter.internal.model.RuleMaturityLevel

class RequestBodyDefinedRule : LintRule {
  override val ruleId: String = "request-body-defined"
  override val maturity: RuleMaturityLevel = RuleMaturityLevel.gold
  override val scope: SpecSection = SpecSection.OPERATIONS
  override val kind: RuleGroup = RuleGroup.C

  override fun configFor(level: LintLevel): RuleConfig = when (level) {
    LintLevel.STARTER -> RuleConfig.SeverityOnly(LintSeverity.off)
    LintLevel.LENIENT -> RuleConfig.SeverityOnly(LintSeverity.warn)
    LintLevel.RECOMMENDED -> RuleConfig.SeverityOnly(LintSeverity.warn)
    LintLevel.STRICT -> RuleConfig.SeverityOnly(LintSeverity.warn)
    LintLevel.COMPLETE -> RuleConfig.SeverityOnly(LintSeverity.error)
  }

  override fun lint(context: LintContext, config: RuleConfig) {
    // A missing root or `openapi` field yields an empty string, so such a document fails the "3."
    // check and is skipped. Values such as "3.0.3" and "3.1.0" pass.
    val openApiVersion = context.ast.root?.path("openapi")?.asText("") ?: ""
    if (!openApiVersion.startsWith("3.")) return

    // Methods are matched exactly, so operations must carry them in lowercase.
    val methods = setOf("post", "put", "patch")
    context.ast.operations.filter { it.method in methods }.forEach { operation ->
      val operationNode = context.ast.nodeAt(operation.location) ?: return@forEach
      // Only the presence of the key counts, so a `requestBody` holding any value passes here.
      if (operationNode.has("requestBody")) return@forEach

      RuleReporter.report(
        context = context,
        ruleId = ruleId,
        config = config,
        message = "requestBody must be defined for put, post and patch operations.",
        location = operation.location
      )
    }
  }
}
