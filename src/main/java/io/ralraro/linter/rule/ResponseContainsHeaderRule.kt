/*
 * Checks every response in the OpenAPI document for the headers configured for its status code,
 * and reports each missing header at that response's headers.
 */
package io.ralraro.linter.rule

import io.ralraro.linter.engine.LintContext
import io.ralraro.linter.engine.Rule
import io.ralraro.linter.model.RuleConfig
import io.ralraro.linter.openapi.OpenApiSchemaSupport

class ResponseContainsHeaderRule : Rule {
    override val id: String = "response-contains-header"
    override fun evaluate(
        context: LintContext,
        config: RuleConfig,
    ) {
        // The "names" option maps a status code or range, such as "201" or "2XX", to a list of
        // header names. A missing or non-map option yields no expectations, and a non-list value
        // becomes an empty list.
        val expectedHeadersByStatus =
            (config.options["names"] as? Map<*, *>)
                ?.entries
                ?.associate { (statusCode, headers) -> statusCode.toString() to ((headers as? List<*>)?.map { it.toString() } ?: emptyList()) }
                .orEmpty()

        // An exact code beats its range: "404" looks up "404" first and falls back to "4XX" only
        // when absent.
        OpenApiSchemaSupport.responseEntries(context.openApi).forEach { response ->
            val expectedHeaders = expectedHeadersByStatus[response.statusCode] ?: expectedHeadersByStatus[statusCodeRange(response.statusCode)].orEmpty()
            // Header names are compared ignoring case, so "X-Request-Id" satisfies "x-request-id".
            expectedHeaders.forEach { headerName ->
                if (response.response.headers.orEmpty().keys.none { it.equals(headerName, ignoreCase = true) }) {
                    context.collateFailure(
                        id,
                        config,
                        "Response object must contain a \"$headerName\" header.",
                        response.location.copy(pointer = response.location.pointer + "/headers"),
                    )
                }
            }
        }
    }
}
