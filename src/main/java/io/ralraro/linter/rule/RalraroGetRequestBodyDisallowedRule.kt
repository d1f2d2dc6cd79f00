/*
 * Reports a failure at requestBody for every GET operation under paths whose raw node contains a
 * requestBody key. Operations are filtered by kind and method before their raw node is looked up.
 * An operation whose node cannot be resolved is skipped without a report.
 */
package io.ralraro.linter.rule

import io.ralraro.linter.engine.LintContext
import io.ralraro.linter.engine.OperationKind
import io.ralraro.linter.engine.Rule
import io.ralraro.linter.model.RuleConfig

class RalraroGetRequestBodyDisallowedRule : Rule {
    override val id = "ralraro/get-request-body-disallowed"

    override fun evaluate(context: LintContext, config: RuleConfig) {
        context.openApi.operationEntries().forEach { operationEntry ->
            if (operationEntry.kind != OperationKind.PATH) return@forEach
            // Lowercasing the method name makes the comparison independent of how the enum
            // constant is cased.
            if (operationEntry.method.name.lowercase() != "get") return@forEach

            val operationNode = context.openApiServices.rawNodeAt(operationEntry.location) ?: return@forEach
            if (!operationNode.has("requestBody")) return@forEach

            context.collateFailure(
                id,
                config,
                "GET operations must not define a requestBody in OAS 3.x.x",
                operationEntry.location.child("requestBody")
            )
        }
    }
}
