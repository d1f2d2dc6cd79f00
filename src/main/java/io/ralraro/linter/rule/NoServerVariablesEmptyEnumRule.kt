/*
 * Reads the raw servers array and checks every server variable that declares `enum`. The enum must
 * be a non-empty array, and when `default` is also present, the default must equal one of the
 * enum's items. Both failures are reported at the `#/servers` pointer rather than at the variable
 * itself.
 */
package io.ralraro.linter.rule

import io.ralraro.linter.engine.LintContext
import io.ralraro.linter.engine.Rule
import io.ralraro.linter.model.RuleConfig
import io.ralraro.linter.model.SourceLocation

class NoServerVariablesEmptyEnumRule : Rule {
    override val id: String = "no-server-variables-empty-enum"

    override fun evaluate(context: LintContext, config: RuleConfig) {
        val location = SourceLocation(context.openApi.document.source, "#/servers")
        val root = context.openApiServices.rawRoot() ?: return
        root.get("servers")?.forEach { server ->
            server.path("variables").fields().forEach { (_, variable) ->
                val enum = variable["enum"] ?: return@forEach
                // An object, a scalar or an empty array fails here. Evaluation still goes on to
                // the default check.
                if (!enum.isArray || enum.isEmpty) {
                    context.collateFailure(
                        id,
                        config,
                        "Server variable with `enum` must be a non-empty array.",
                        location,
                    )
                }

                val default = variable["default"] ?: return@forEach
                // A non-array enum fails this check as well, so it produces two failures when a
                // default exists. Items are compared by node equality, so a numeric default does
                // not match the same value written as a string.
                if (!enum.isArray || enum.none { it == default }) {
                    context.collateFailure(
                        id,
                        config,
                        "Server variable define `enum` and `default`. `enum` must include default value",
                        location,
                    )
                }
            }
        }
    }
}
