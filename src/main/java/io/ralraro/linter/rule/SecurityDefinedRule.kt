/*
 * Checks security on the raw spec with refs. Every scheme name used in root or operation security
 * must be among the defined schemes. Each operation also needs some security field, on itself or
 * at the root, unless an `exceptions` option entry matches it. The root flag and the exceptions
 * are computed once and shared by all operations.
 */
package io.ralraro.linter.rule

import io.ralraro.linter.engine.LintContext
import io.ralraro.linter.engine.Rule
import io.ralraro.linter.engine.RuleInputMode
import io.ralraro.linter.model.RuleConfig
import io.ralraro.linter.model.SourceLocation

class SecurityDefinedRule : Rule {
    override val id: String = "security-defined"
    override val inputMode: RuleInputMode = RuleInputMode.RAW_WITH_REFS

    override fun evaluate(context: LintContext, config: RuleConfig) {
        val definedSchemes = context.openApiServices.astDefinedSecuritySchemeNames()
        // `exceptions` is read as a list of maps; entries that are not maps are dropped, and a
        // missing or non-list option gives no exceptions.
        val exceptions = (config.options["exceptions"] as? List<*>)?.filterIsInstance<Map<*, *>>() ?: emptyList()
        val rootSecurity = context.openApiServices.astRootSecurityRequirementNames()
        // A root `security` key counts even when it holds an empty list, which is why the raw root
        // is checked besides the parsed names.
        val hasRootLevelSecurityField = rootSecurity.isNotEmpty() || context.openApiServices.rawRoot()?.has("security") == true

        // Undefined root names are reported at "#/security/<index>/<name>", the index being the
        // requirement's position in the list.
        rootSecurity.forEachIndexed { index, names ->
            names.forEach { name ->
                if (name !in definedSchemes) {
                    context.collateFailure(
                        ruleId = id,
                        ruleConfig = config,
                        defaultMessage = "There is no `$name` security scheme defined.",
                        location = SourceLocation(
                            context.openApi.document.source,
                            "#/security/$index/$name",
                        ),
                    )
                }
            }
        }

        context.openApiServices.astOperationEntries().forEach { operation ->
            // An exception matches on path, and on method too when it lists methods
            val hasOperationException = exceptions.any { exception ->
                exception["path"] == operation.path && run {
                    // An exception without `methods` covers every method of its path.
                    val methods = exception["methods"] as? List<*> ?: return@run true
                    // Listed methods are lowercased before comparison, so "GET" and "get" behave
                    // alike.
                    methods.map { it.toString().lowercase() }.contains(operation.method)
                }
            }

            // Undefined names are reported even for operations covered by an exception, since the
            // exception only affects the check below.
            operation.securityRequirementNames.forEachIndexed { index, names ->
                names.forEach { name ->
                    if (name !in definedSchemes) {
                        context.collateFailure(
                            ruleId = id,
                            ruleConfig = config,
                            defaultMessage = "There is no `$name` security scheme defined.",
                            location = operation.location.copy(pointer = operation.location.pointer + "/security/$index/$name"),
                        )
                    }
                }
            }

            // Flags only when there is no root field, no operation field, no operation names and
            // no exception; an operation with `security: []` has the field and passes.
            if (!hasRootLevelSecurityField && !operation.hasSecurityField && operation.securityRequirementNames.isEmpty() && !hasOperationException) {
                context.collateFailure(
                    ruleId = id,
                    ruleConfig = config,
                    defaultMessage = "Every operation should have security defined on it or on the root level.",
                    location = operation.location,
                )
            }
        }
    }
}
