/*
 * Reports conflicting value fields in OpenAPI 3.2 example objects and does nothing for other
 * versions. It walks every raw node and picks out the object nodes it treats as examples. For each
 * one it checks which of value, externalValue, dataValue and serializedValue are present, and
 * passes any conflict to collateFailure with a location under the node's JSON pointer.
 */
package io.ralraro.linter.rule

import io.ralraro.linter.config.OpenApiVersion
import io.ralraro.linter.engine.LintContext
import io.ralraro.linter.engine.Rule
import io.ralraro.linter.engine.RuleInputMode
import io.ralraro.linter.model.RuleConfig
import io.ralraro.linter.model.SourceLocation

class SpecExampleValuesRule : Rule {
    override val id: String = "spec-example-values"
    override val inputMode: RuleInputMode = RuleInputMode.RAW_WITH_REFS

    override fun evaluate(context: LintContext, config: RuleConfig) {
        if (context.openApi.document.version != OpenApiVersion.OAS3_2) return

        context.openApiServices.walkRaw { node ->
            // Only direct entries of an examples map qualify, so an object nested in an example's
            // value, such as #/components/examples/Foo/value/inner, is not taken as an example.
            val isExampleObject = (node.key == "example" || node.pointer.substringBeforeLast('/').endsWith("/examples"))
            if (!node.node.isObject || !isExampleObject) return@walkRaw

            val hasValue = node.node.has("value")
            val hasExternalValue = node.node.has("externalValue")
            val hasDataValue = node.node.has("dataValue")
            val hasSerializedValue = node.node.has("serializedValue")

            // The when stops at the first matching branch, so a node gets at most one failure;
            // value, externalValue and dataValue together yield only the value/externalValue
            // failure.
            when {
                hasValue && hasExternalValue -> context.collateFailure(id, config, "The 'value' and 'externalValue' fields of an example object are mutually exclusive.", SourceLocation(context.openApi.document.source, node.pointer))
                hasSerializedValue && hasExternalValue -> context.collateFailure(id, config, "The 'serializedValue' and 'externalValue' fields of an example object are mutually exclusive.", SourceLocation(context.openApi.document.source, node.pointer))
                // The two value-absence checks point at the node's value child, e.g.
                // #/components/examples/A/value, while the exclusivity checks point at the example
                // object itself.
                hasValue && hasDataValue -> context.collateFailure(id, config, "The 'value' filed must be absent if 'dataValue' is present in an example object.", SourceLocation(context.openApi.document.source, "${node.pointer}/value"))
                hasValue && hasSerializedValue -> context.collateFailure(id, config, "The 'value' filed must be absent if 'serializedValue' is present in an example object.", SourceLocation(context.openApi.document.source, "${node.pointer}/value"))
            }
        }
    }
}
