/*
 * Reports operation parameters that repeat a header or query credential of a security scheme the
 * operation uses. For each raw operation it takes the effective security requirements, maps each
 * named scheme to a SecurityShape giving the location and name of its credential, and reports
 * every parameter matching both, after normalizing the pointer to the parameter's name.
 */
package io.ralraro.linter.rule

import com.fasterxml.jackson.databind.JsonNode
import io.ralraro.linter.engine.LintContext
import io.ralraro.linter.engine.Rule
import io.ralraro.linter.isObject
import io.ralraro.linter.model.RuleConfig
import io.ralraro.linter.model.SourceLocation
import io.ralraro.linter.pointer
import io.ralraro.linter.rawOperationEntries
import io.ralraro.linter.rawOperationParameters

class RalraroSecurityPropertyRedefinedRule : Rule {
    override val id = "ralraro/security-property-redefined"

    override fun evaluate(context: LintContext, config: RuleConfig) {
        val raw = context.openApiServices.rawRoot() ?: return
        val securitySchemes = raw.path("components").path("securitySchemes")
        // Without a components.securitySchemes object no scheme can be resolved, so nothing is
        // checked.
        if (!isObject(securitySchemes)) return

        rawOperationEntries(raw).forEach { operation ->
            val securityRequirements = getSecurityRequirements(raw, operation.operation)
            if (securityRequirements.isEmpty()) return@forEach

            val parameters = rawOperationParameters(raw, operation)
            if (parameters.isEmpty()) return@forEach

            // Names from all requirement objects are merged without removing duplicates, so a
            // scheme listed in two requirements is checked twice.
            val securityNames = securityRequirements.flatMap { requirement ->
                requirement.fieldNames().asSequence().toList()
            }

            securityNames.forEach { securityName ->
                val shape = toSecurityShape(securitySchemes.get(securityName)) ?: return@forEach

                parameters.forEach { parameter ->
                    val node = parameter.parameter
                    if (node.path("in").asText(null) != shape.`in`) return@forEach
                    // The location must match exactly but the name ignores case, so a header named
                    // authorization clashes with a bearer scheme's Authorization.
                    if (!node.path("name").asText("").equals(shape.name, ignoreCase = true)) return@forEach

                    val parameterKind = if (shape.`in` == "header") "header parameter" else "query parameter"
                    val location = parameter.path.toMutableList()

                    // Only the second path segment is rewritten: "/a/{x},{y}" becomes
                    // "/a/{x}/{y}", and the regex below then turns the pointer's "~1{x}~1{y}" into
                    // "~1{x}/{y}".
                    val secondSegment = location.getOrNull(1)?.toString()
                    if (secondSegment != null) {
                        location[1] = secondSegment.replace("},{", "}/{")
                    }

                    // Joins adjacent path-template segments with a plain slash instead of an escaped one
                    val normalizedLocation =
                        pointer(location + "name").replace(Regex("(~1\\{[^/]+})~1(\\{[^/]+})"), "$1/$2")

                    context.collateFailureWithoutResolution(
                        ruleId = id,
                        ruleConfig = config,
                        defaultMessage = "Found $parameterKind with same name as ${shape.label}",
                        location = SourceLocation(context.openApi.document.source, normalizedLocation),
                    )
                }
            }
        }
    }

    private fun getSecurityRequirements(root: JsonNode, operation: JsonNode): List<JsonNode> {
        val operationSecurity = operation.path("security")
        // An operation-level security array wins even when empty, so security: [] turns off the
        // root requirements for that operation.
        if (operationSecurity.isArray) return operationSecurity.toList()

        val rootSecurity = root.path("security")
        if (rootSecurity.isArray) return rootSecurity.toList()

        return emptyList()
    }

    private fun toSecurityShape(scheme: JsonNode?): SecurityShape? {
        if (scheme == null || !isObject(scheme)) return null

        val type = scheme.path("type").asText("").lowercase()
        val schemeName = scheme.path("scheme").asText("").lowercase()
        // Type and scheme are lowercased first; oauth2 and http bearer or basic all map to the
        // Authorization header, with oauth2 labelled as bearer.
        if (type == "oauth2" || (type == "http" && (schemeName == "bearer" || schemeName == "basic"))) {
            return SecurityShape("header", "Authorization", if (schemeName == "basic") "Basic Auth" else "Bearer Authorization")
        }

        // apiKey schemes map to their own header or query name; one without a name, or placed in a
        // cookie, yields no shape.
        if (type == "apikey" && scheme.path("in").asText("").lowercase() == "header") {
            val name = scheme.path("name").asText(null) ?: return null
            return SecurityShape("header", name, "header api-key security scheme \"$name\"")
        }

        if (type == "apikey" && scheme.path("in").asText("").lowercase() == "query") {
            val name = scheme.path("name").asText(null) ?: return null
            return SecurityShape("query", name, "query api-key security scheme \"$name\"")
        }

        return null
    }

    private data class SecurityShape(
        val `in`: String,
        val name: String,
        val label: String,
    )
}
