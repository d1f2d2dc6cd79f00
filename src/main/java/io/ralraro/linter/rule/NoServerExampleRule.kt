/*
 * Flags each server entry whose URL host is localhost, example.com or a subdomain of example.com,
 * and reports it at that entry's url field.
 */
package io.ralraro.linter.rule

import io.ralraro.linter.engine.LintContext
import io.ralraro.linter.engine.Rule
import io.ralraro.linter.model.RuleConfig
import java.net.URI

class NoServerExampleRule : Rule {
    override val id: String = "no-server-example.com"
    private val failureMessage: String = "Server `url` should not point to example.com or localhost."

    override fun evaluate(context: LintContext, config: RuleConfig) {
        context.openApiServices.astServerEntries()
            .filter { isExampleHost(it.url.orEmpty()) }
            .forEach { context.collateFailure(id, config, failureMessage, it.location.child("url")) }
    }

    private fun isExampleHost(url: String): Boolean {
        // A URL that URI cannot parse, or one with no host such as a relative path, gives null and
        // is not flagged. Hosts are lowercased first, so `API.Example.COM` matches, while
        // `myexample.com` does not because the suffix needs the leading dot.
        val host = runCatching { URI(url).host?.lowercase() }.getOrNull() ?: return false
        return host == "localhost" || host == "example.com" || host.endsWith(".example.com")
    }
}
