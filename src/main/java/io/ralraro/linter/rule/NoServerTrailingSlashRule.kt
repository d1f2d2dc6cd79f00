/*
 * Flags server entries whose URL ends with a slash and reports each one at its url field.
 */
package io.ralraro.linter.rule

import io.ralraro.linter.engine.LintContext
import io.ralraro.linter.engine.Rule
import io.ralraro.linter.model.RuleConfig

class NoServerTrailingSlashRule : Rule {
    override val id: String = "no-server-trailing-slash"

    private val failureMessage: String = "Server `url` should not have a trailing slash."

    override fun evaluate(context: LintContext, config: RuleConfig) {
        // Requiring a length above one lets the root URL `/` pass. A null URL counts as length 0,
        // so `!!` is never reached for null.
        context.openApiServices.astServerEntries()
            .filter { (it.url?.length ?: 0) > 1 && it.url!!.endsWith("/") }
            .forEach { context.collateFailure(id, config, failureMessage, it.location.child("url")) }
    }
}
