/*
 * Flags each place an OpenAPI operation declares Content-Type as a header. It checks the
 * parameters that JsonWalker yields for each operation first, and then the header maps of that
 * operation's responses. Each match goes to RuleReporter with a JSON pointer to the offending
 * parameter or response header, and configFor sets the severity for the active lint level.
 */
package io.ralraro.linter.internal.rules

import io.ralraro.linter.internal.JsonWalker
import io.ralraro.linter.internal.api.LintContext
import io.ralraro.linter.internal.api.LintLevel
import io.ralraro.linter.internal.api.LintRule
import io.ralraro.linter.internal.api.RuleGroup
import io.ralraro.linter.internal.api.SpecSection
import io.ralraro.linter.internal.model.LintSeverity
import io.ralraro.linter.internal.model.RuleConfig
import io.ralraro.linter.internal.model.RuleMaturityLevel
import io.ralraro.linter.internal.model.SourceLocation

class ContentTypeHeaderDeclaredRule : LintRule {
    override val ruleId: String = "content-type-header-declared"
    override val maturity: RuleMaturityLevel = RuleMaturityLevel.platinum
    override val category: SpecSection = SpecSection.OPERATIONS
    override val scope: RuleGroup = RuleGroup.Ralraro

    /**
     * The rule is off at STARTER, gives a warning from LENIENT through STRICT, and gives an error
     * at COMPLETE.
     */
    override fun configFor(level: LintLevel): RuleConfig = when (level) {
        LintLevel.STARTER -> RuleConfig.SeverityOnly(LintSeverity.off)
        LintLevel.LENIENT -> RuleConfig.SeverityOnly(LintSeverity.warn)
        LintLevel.RECOMMENDED -> RuleConfig.SeverityOnly(LintSeverity.warn)
        LintLevel.STRICT -> RuleConfig.SeverityOnly(LintSeverity.warn)
        LintLevel.COMPLETE -> RuleConfig.SeverityOnly(LintSeverity.error)
    }

    override fun lint(context: LintContext, config: RuleConfig) {
        // A document with no parsed root produces no findings.
        val root = context.document.rootNode ?: return

        JsonWalker.operations(root).forEach { operation ->
            JsonWalker.parameters(root, operation).forEach { parameter ->
                val parameterNode = parameter.parameter
                // asText(null) turns a missing "in" into null, so it never equals header. The name
                // match ignores case, so "Content-Type" and "CONTENT-TYPE" both count.
                if (parameterNode.path("in").asText(null) == "header" && parameterNode.path("name").asText("").equals("content-type", ignoreCase = true)) {
                    RuleReporter.report(
                        context = context,
                        ruleId = ruleId,
                        config = config,
                        message = "Content-Type should not be declared as a header per OAS standards",
                        location = SourceLocation(context.specFile.source.fileName, JsonWalker.toPointer(parameter.path))
                    )
                }
            }

            // This return@forEach leaves the operations lambda. An operation whose responses is
            // not an object therefore moves on to the next operation, after its parameters have
            // already been checked.
            val responses = operation.operation.path("responses").takeIf { JsonWalker.isObjectNode(it) } ?: return@forEach
            responses.properties().forEach { (statusCode, responseNode) ->
                if (!JsonWalker.isObjectNode(responseNode)) {
                    // Only this status code is skipped, for example when the response is not an
                    // object node; the other responses are still examined.
                    return@forEach
                }
                // Header names are map keys here, so a response without headers yields no names.
                // The pointer for each match extends the operation's path with responses, the
                // status code, headers and the key exactly as written.
                responseNode.path("headers").fieldNames().asSequence().filter(::isContentTypeHeader).forEach { headerName ->
                    RuleReporter.report(
                        context = context,
                        ruleId = ruleId,
                        config = config,
                        message = "Content-Type should not be declared as a header per OAS standards",
                        location = SourceLocation(
                            context.specFile.source.fileName,
                            JsonWalker.toPointer(operation.path + listOf("responses", statusCode, "headers", headerName))
                        )
                    )
                }
            }
        }
    }

    private fun isContentTypeHeader(headerName: String): Boolean = headerName.equals("content-type", ignoreCase = true)
}
