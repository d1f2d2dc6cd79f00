/*
 * Reports every place where Content-Type is declared as a header: as an operation header
 * parameter, or as a key in a response's headers map. It works only on the raw JSON tree. Each
 * failure location is therefore built as a JSON pointer from the raw path into the document
 * source, and failures are collated without resolution. When no raw root is available, nothing is
 * reported.
 */
package io.ralraro.linter.rule

import io.ralraro.linter.engine.LintContext
import io.ralraro.linter.engine.Rule
import io.ralraro.linter.isObject
import io.ralraro.linter.model.RuleConfig
import io.ralraro.linter.model.SourceLocation
import io.ralraro.linter.pointer
import io.ralraro.linter.rawOperationEntries
import io.ralraro.linter.rawOperationParameters

internal class RalraroContentTypeHeaderDeclaredRule : Rule {
    override val id: String = "ralraro/content-type-header-declared"

    override fun evaluate(context: LintContext, config: RuleConfig) {
        val rootNode = context.openApiServices.rawRoot() ?: return
        // For each operation the parameter check runs before the response check, and each matching
        // parameter yields its own failure that points at that parameter's path.
        rawOperationEntries(rootNode).forEach { operation ->
            rawOperationParameters(rootNode, operation).forEach { entry ->
                if (entry.parameter.path("in").asText(null) == "header" &&
                    entry.parameter.path("name").asText("").equals("content-type", ignoreCase = true)
                ) {
                    context.collateFailureWithoutResolution(
                        ruleId = id,
                        ruleConfig = config,
                        defaultMessage = "Content-Type should not be declared as a header per OAS standards",
                        location = SourceLocation(context.openApi.document.source, pointer(entry.path)),
                    )
                }
            }

            val responses = operation.operation.path("responses")
            // Returning here skips only this operation's response headers; its parameter check has
            // already run.
            if (!responses.isObject) return@forEach
            responses.fields().forEach { (statusCode, response) ->
                if (!response.isObject) return@forEach
                // A missing "headers" node has no field names, so such responses report nothing; a
                // match such as "Content-Type" under status 200 points at
                // responses/200/headers/Content-Type.
                response.path("headers").fieldNames().asSequence().forEach { headerName ->
                    if (!headerName.equals("content-type", ignoreCase = true)) return@forEach
                    context.collateFailureWithoutResolution(
                        ruleId = id,
                        ruleConfig = config,
                        defaultMessage = "Content-Type should not be declared as a header per OAS standards",
                        location =
                            SourceLocation(
                                context.openApi.document.source,
                                pointer(operation.path + listOf("responses", statusCode, "headers", headerName)),
                            ),
                    )
                }
            }
        }
    }
}
