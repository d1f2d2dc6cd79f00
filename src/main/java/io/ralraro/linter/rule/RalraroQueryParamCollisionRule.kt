/*
 * Reports query parameters of an operation whose names clash with a property of a form-exploded
 * object query parameter in the same operation. For each operation, evaluate creates two
 * accumulators, a list of flat parameter names with their locations and a map from property name
 * to owning object parameter. It then feeds every parameter through checkQueryParam in order.
 * Clashes are caught in either order: a flat parameter seen after the object is reported at once,
 * and flat parameters seen earlier are rechecked when the object arrives.
 */
package io.ralraro.linter.rule

import com.fasterxml.jackson.databind.JsonNode
import io.ralraro.linter.engine.LintContext
import io.ralraro.linter.engine.ParameterEntry
import io.ralraro.linter.engine.Rule
import io.ralraro.linter.isFormExplodedQueryObject
import io.ralraro.linter.model.RuleConfig
import io.ralraro.linter.model.SourceLocation
import io.ralraro.linter.operationParameters

class RalraroQueryParamCollisionRule : Rule {
    override val id = "ralraro/query-param-collision"

    override fun evaluate(context: LintContext, config: RuleConfig) {
        context.openApi.operationEntries().forEach { operation ->
            val pendingFlatParams = mutableListOf<Pair<String, SourceLocation>>()
            val formExplodedProperties = mutableMapOf<String, String>()

            context.operationParameters(operation).forEach { parameter ->
                checkQueryParam(context, config, parameter, formExplodedProperties, pendingFlatParams)
            }
        }
    }

    private fun checkQueryParam(
        context: LintContext,
        config: RuleConfig,
        parameter: ParameterEntry,
        formExplodedProperties: MutableMap<String, String>,
        pendingFlatParams: MutableList<Pair<String, SourceLocation>>
    ) {
        val rawParam = context.openApiServices.rawNodeAt(parameter.location) ?: return
        // Only query parameters take part, and a missing in field gives null, which skips the
        // parameter.
        if (rawParam.path("in").asText(null) != "query") return

        val name = rawParam.path("name").asText(null) ?: return
        val schema = rawParam.path("schema")
        // Parameters without an object schema, such as ones described only by content, are
        // ignored.
        if (!schema.isObject) return

        if (rawParam.isFormExplodedQueryObject()) {
            addFormExplodedProperties(schema, name, formExplodedProperties)
            // Flat parameters seen before this object are checked against its properties now.
            reportFormExplodedConflicts(context, config, pendingFlatParams, formExplodedProperties)
            // Returning here keeps the object parameter itself out of pendingFlatParams.
            return
        }

        // Example: object parameter filter with property status, followed by flat status, finds
        // status mapped to filter and reports filter.status.
        val parentParameter = formExplodedProperties[name]
        if (parentParameter == null) {
            pendingFlatParams += name to parameter.location
            return
        }

        context.collateFailure(
            id,
            config,
            "Query parameter $name conflicts with form-exploded object query parameter $parentParameter.$name",
            parameter.location
        )
    }

    private fun addFormExplodedProperties(
        schema: JsonNode,
        parentParameter: String,
        formExplodedProperties: MutableMap<String, String>
    ) {
        val properties = schema.path("properties")
        if (!properties.isObject) return

        // putIfAbsent keeps the first object parameter that declared a property, so when two
        // objects share a property name the messages name the first one.
        properties.fieldNames().forEach { propertyName ->
            formExplodedProperties.putIfAbsent(propertyName, parentParameter)
        }
    }

    private fun reportFormExplodedConflicts(
        context: LintContext,
        config: RuleConfig,
        pendingFlatParams: MutableList<Pair<String, SourceLocation>>,
        formExplodedProperties: Map<String, String>
    ) {
        // Every pending name is checked against the whole map, and a reported one leaves the list
        // so that a later object parameter does not report it again.
        pendingFlatParams.removeAll { (name, location) ->
            val parentParameter = formExplodedProperties[name] ?: return@removeAll false
            context.collateFailure(
                id,
                config,
                "Query parameter $name conflicts with form-exploded object query parameter $parentParameter.$name",
                location
            )
            true
        }
    }
}
