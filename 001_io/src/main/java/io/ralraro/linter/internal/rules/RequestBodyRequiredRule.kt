/*
 * Reports POST, PUT and PATCH operations in OpenAPI 3 documents whose `requestBody` object sets
 * `required` to false. It scans every operation in the parsed document, finds each operation's
 * node from its location, and skips operations whose `requestBody` is absent or not an object.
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

class RequestBodyRequiredRule : LintRule {
  override val ruleId: String = "request-body-required"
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
    // An absent `openapi` field gives "", which fails the "3." prefix check and ends the run
    // before any operation is read.
    val openApiVersion = context.ast.root?.path("openapi")?.asText("") ?: ""
    if (!openApiVersion.startsWith("3.")) return

    val methods = setOf("post", "put", "patch")
    context.ast.operations.filter { it.method in methods }.forEach { operation ->
      val operationNode = context.ast.nodeAt(operation.location) ?: return@forEach
      val requestBody = operationNode.path("requestBody")
      // A missing `requestBody`, or one that is not an object (for example null), produces no
      // finding from this rule.
      if (!requestBody.isObject) return@forEach

      // A value that is not a boolean node, such as the string "false", fails the `isBoolean`
      // check and therefore passes as well.
      val required = requestBody.path("required")
      // Only an explicit `required: false` is reported; a missing flag passes.
      if ((!required.isBoolean || !required.asBoolean()) && (required.isBoolean && !required.asBoolean())) {
        RuleReporter.report(
          context = context,
          ruleId = ruleId,
          config = config,
          message = "requestBody must have the property 'required' to be 'true' for put, post and patch operations.",
          location = operation.location
        )
      }
    }
  }
}
