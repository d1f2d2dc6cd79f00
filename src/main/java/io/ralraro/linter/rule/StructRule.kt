/*
 * Validates the structure of an OpenAPI 3.x or Swagger 2 document directly on its raw Jackson tree
 * and reports each problem through context.collateFailure under the rule id "struct". evaluate
 * fetches the raw root once and runs a fixed sequence of checks. Some checks read known spots of
 * the root: root keys, info, servers, tags, the security sections and component schemas. The path
 * checks take entries from the parsed model and re-read each path item from the raw tree, and the
 * rest are companion visitors run through walkRaw that pick nodes by key and by substrings of
 * their JSON Pointer. The document version chooses the allowed and required key sets, and failures
 * carry JSON Pointers built with escapePointerToken; ref-related failures add a second location
 * for the referencing site.
 */
package io.ralraro.linter.rule

import com.fasterxml.jackson.databind.JsonNode
import io.ralraro.linter.config.OpenApiVersion
import io.ralraro.linter.engine.LintContext
import io.ralraro.linter.engine.Rule
import io.ralraro.linter.engine.RuleInputMode
import io.ralraro.linter.model.RuleConfig
import io.ralraro.linter.model.SourceLocation
import io.ralraro.linter.openapi.OpenApiRawTree
import io.ralraro.linter.openapi.OpenApiRefSupport

/**
 * Structural validation rule working on the raw OpenAPI / Swagger tree.
 *
 * Checks included:
 * - Root required fields and OAS3.2 root key allowance (including `$self`).
 * - `Info` type validation and OAS root `paths/components/webhooks` requirement (OAS3.1+).
 * - Non-negative numeric keywords.
 * - Schema `type` validation under schema contexts only.
 * - `required` keyword array type validation in schema contexts only.
 * - `enum` keyword array type validation in schema contexts only.
 * - Server and tag object key validation.
 * - Path item and operation unexpected-key validation.
 * - Parameter shape validation.
 * - Response code pattern and per-response-object field validation.
 * - Response header `schema`/`content` presence validation.
 * - Swagger2 and OpenAPI 3 security definition field-level validation.
 * - OpenAPI 3.2 `discriminator` key validation.
 * - XML `nodeType` value validation.
 * - Null schema detection in `components/schemas`.
 * - `$ref`s pointing at a `components/requestBodies` entry that has `content`.
 */
class StructRule : Rule {
    /**
     * The id is the first argument of every collateFailure call in this class, including those
     * made from the companion visitors through rule.id, so all failures emitted here are tagged
     * "struct".
     */
    override val id: String = "struct"
    override val inputMode: RuleInputMode = RuleInputMode.RAW_WITH_REFS

    override fun evaluate(context: LintContext, config: RuleConfig) {
        // Without a raw root none of the checks can run, so evaluate returns without reporting
        // anything. The version comes from the parsed document, not from the raw tree, and drives
        // every version-specific key set below.
        val rawRoot = context.openApiServices.rawRoot() ?: return
        val version = context.openApi.document.version
        // The checks only read the tree and report; none leaves state for a later one, so their
        // order only decides the order in which they report.
        checkRootFields(rawRoot, version, context, config)
        checkInfoObject(rawRoot, context, config)
        checkNonNegativeKeywords(rawRoot, context, config)
        checkSchemaTypes(rawRoot, context, config)
        checkRequiredArrays(rawRoot, context, config)
        checkEnumArrays(context, config)
        checkPathsField(rawRoot, version, context, config)
        checkSecurityDefinitions(rawRoot, version, context, config)
        checkDiscriminators(rawRoot, version, context, config)
        checkXmlNodeTypes(rawRoot, context, config)
        checkSchemaNulls(rawRoot, context, config)
        checkRefRequestBodyTargets(context, config)
    }

    /**
     * Root-level field presence and OAS3.2 root key requirements.
     * <ul>
     *   <li>`openapi` or `swagger` version field required</li>
     *   <li>`info` object required</li>
     *   <li>OAS3.1/3.2: must contain at least one of `paths`, `components`, `webhooks`</li>
     *   <li>Swagger2/OAS3.0: `paths` required</li>
     *   <li>OAS3.2: only known root fields (including `$self`) and `x-*` extensions are allowed</li>
     * </ul>
     */
    private fun checkRootFields(
        rawRoot: JsonNode,
        version: OpenApiVersion,
        context: LintContext,
        config: RuleConfig,
    ) {
        // This is a presence test only: a root with `swagger: null` or a numeric `openapi` passes,
        // since Jackson's has() is true for any key that is present, even with a null value.
        if (!rawRoot.has("openapi") && !rawRoot.has("swagger")) {
            context.collateFailure(id, config, "OpenAPI version is missing.", context.locationAt("#/openapi"))
        }

        if (!rawRoot.has("info")) {
            context.collateFailure(
                id,
                config,
                "The field `info` must be present on this level.",
                context.locationAt("#/"),
            )
        }

        // Each version gets exactly one of two presence rules: from 3.1 on, any one of paths,
        // components or webhooks satisfies it, while Swagger 2 and 3.0 need paths itself.
        when (version) {
            OpenApiVersion.OAS3_1, OpenApiVersion.OAS3_2 -> {
                if (!rawRoot.has("paths") && !rawRoot.has("components") && !rawRoot.has("webhooks")) {
                    context.collateFailure(
                        id,
                        config,
                        "Must contain at least one of the following fields: paths, components, webhooks.",
                        context.locationAt("#/"),
                    )
                }
            }
            OpenApiVersion.OAS2, OpenApiVersion.OAS3_0 -> {
                if (!rawRoot.has("paths")) {
                    context.collateFailure(
                        id,
                        config,
                        "The field `paths` must be present on this level.",
                        context.locationAt("#/"),
                    )
                }
            }
        }

        // Only 3.2 gets a root key whitelist; for older versions unknown root keys pass. Example:
        // a 3.2 root holding a `swagger` key is reported at #/swagger as not expected, while
        // `x-owner` is skipped by the extension rule in checkAllowedKeys.
        if (version == OpenApiVersion.OAS3_2) {
            checkAllowedKeys(
                rawRoot,
                "#",
                OAS32_ROOT_KEYS,
                context,
                config,
            )
        }
    }

    private fun checkInfoObject(rawRoot: JsonNode, context: LintContext, config: RuleConfig) {
        // An explicit null info is reported as a type error, and the title check is skipped. A
        // missing info was already reported by checkRootFields; here infoNode is then null, so
        // nothing more happens.
        if (rawRoot.has("info") && rawRoot.get("info").isNull) {
            context.collateFailure(id, config, "Expected type `Info` (object) but got `null`", context.locationAt("#/info"))
            return
        }

        val infoNode = rawRoot.get("info")
        // An info object holding $ref is left alone, so no title is required at this level. An
        // info of another non-object type, such as a string or array, falls through both tests
        // without a report.
        if (infoNode != null && infoNode.isObject && infoNode.has("\$ref")) {
            return
        }
        if (infoNode != null && infoNode.isObject && !infoNode.has("title")) {
            context.collateFailure(
                id,
                config,
                "The field `title` must be present on this level.",
                context.locationAt("#/info"),
            )
        }
    }

    /**
     * Keywords that must have non-negative values: minItems, maxItems, minLength, maxLength,
     * multipleOf, minProperties, maxProperties.
     */
    private fun checkNonNegativeKeywords(rawRoot: JsonNode, context: LintContext, config: RuleConfig) {
        // Any numeric node under these keys is checked wherever it sits in the tree, not only
        // inside schemas. String values such as "-1" are ignored because checkNonNegativeNode
        // requires isNumber.
        val nonNegKeys = setOf("minItems", "maxItems", "minLength", "maxLength", "multipleOf", "minProperties", "maxProperties")
        // The lambda runs once per visited node, and this rule is handed to the companion visitor
        // so it can reach the rule's id and private helpers.
        context.openApiServices.walkRaw { located ->
            checkNonNegativeNode(nonNegKeys, context, this, config, located)
        }
    }

    /**
     * Schema `type` field must be one of the primitive types (including `null`).
     *
     * Restricted to schema contexts so metadata keys that merely happen to be named `type`
     * are not treated as a schema `type`.
     */
    private fun checkSchemaTypes(rawRoot: JsonNode, context: LintContext, config: RuleConfig) {
        // The set is matched against textual type values only. An array form such as ["string",
        // "null"] is not textual and passes unchecked.
        val allowedTypes = setOf("object", "array", "string", "number", "integer", "boolean", "null")
        context.openApiServices.walkRaw { located ->
            checkTypeNode(this, allowedTypes, context, config, located)
        }
    }

    /**
     * Schema `required` keyword must be an array when present.
     *
     * Only schema-owned `required` nodes are reviewed; those under parameters, request bodies
     * and responses are skipped.
     */
    private fun checkRequiredArrays(rawRoot: JsonNode, context: LintContext, config: RuleConfig) {
        context.openApiServices.walkRaw { located ->
            checkRequiredNode(this, context, config, located)
        }
    }

    /**
     * Schema `enum` keyword must be an array when present.
     *
     * Only `enum` nodes in schema contexts are reviewed.
     */
    private fun checkEnumArrays(context: LintContext, config: RuleConfig) {
        context.openApiServices.walkRaw { located ->
            checkEnumNode(this, context, config, located)
        }
    }

    /**
     * Servers, tags, path items and operations.
     * <ul>
     *   <li>Path item: only HTTP methods, parameters, summary, description, servers, $ref, query
     *       (OAS3.2), additionalOperations (OAS3.2) are allowed</li>
     *   <li>Operation: Swagger2 allows parameters, responses, consumes, produces, schemes extra;
     *       OAS3 allows requestBody, callbacks, servers extra</li>
     * </ul>
     */
    private fun checkPathsField(rawRoot: JsonNode, version: OpenApiVersion, context: LintContext, config: RuleConfig) {
        // The server and tag checks run here, before the per-path loop, even though they read root
        // arrays rather than paths.
        checkServers(rawRoot, version, context, config)
        checkTags(rawRoot, version, context, config)
        // Path items come from the parsed model's entries, and each is looked up again in the raw
        // tree through its location. Entries whose raw node can't be found or isn't an object are
        // skipped.
        context.openApi.pathEntries().forEach { entry ->
            val pathItem = context.openApiServices.rawNodeAt(entry.location) ?: return@forEach
            if (!pathItem.isObject) return@forEach

            // When the entry carries no pointer, one is built from its path with ~ and / escaped.
            // Example: path /pets/{id} becomes #/paths/~1pets~1{id}.
            val pathPointer = entry.location.pointer ?: "#/paths/${escapePointerToken(entry.path)}"
            // Failures for the path item and its operations use the entry's own source rather than
            // the main document, so a path item held in another source is reported there.
            val sourceRef = entry.location.source.absoluteRef
            // The allowed set includes the HTTP method names, so method keys don't trip the key
            // check; the loop below then validates each method body.
            checkAllowedKeys(pathItem, pathPointer, pathItemAllowedKeys(version), context, config, sourceRef)

            val fields = pathItem.fields()
            while (fields.hasNext()) {
                val (key, operationNode) = fields.next()
                when {
                    // In 3.2, `query` counts as an HTTP method through isHttpMethod, so it is
                    // checked as an operation. A method key whose value isn't an object gets no
                    // operation check, and other allowed keys such as parameters match no branch.
                    key.isHttpMethod(version) && operationNode.isObject -> {
                        checkOperationField(
                            operationNode,
                            appendPointer(pathPointer, key),
                            version,
                            context,
                            config,
                            sourceRef,
                        )
                    }
                    // additionalOperations maps arbitrary method names to operations. Each object
                    // value is checked as an operation at
                    // #/paths/<path>/additionalOperations/<method>, while non-object values are
                    // skipped.
                    version == OpenApiVersion.OAS3_2 && key == "additionalOperations" && operationNode.isObject -> {
                        val opEntries = operationNode.fields()
                        while (opEntries.hasNext()) {
                            val (method, methodNode) = opEntries.next()
                            if (methodNode.isObject) {
                                checkOperationField(
                                    methodNode,
                                    appendPointer(appendPointer(pathPointer, "additionalOperations"), method),
                                    version,
                                    context,
                                    config,
                                    sourceRef,
                                )
                            }
                        }
                    }
                }
            }
        }
    }

    private fun checkOperationField(
        operationNode: JsonNode,
        operationPointer: String,
        version: OpenApiVersion,
        context: LintContext,
        config: RuleConfig,
        sourceRef: String = context.openApi.document.source,
    ) {
        // sourceRef flows into this key check and into the parameter, response and header
        // failures below.
        checkAllowedKeys(operationNode, operationPointer, operationAllowedKeys(version), context, config, sourceRef)

        val parameters = operationNode.path("parameters")
        // Parameters are checked by array index, so a pointer like .../get/parameters/2 names the
        // third entry. A parameters value that is not an array is not examined here.
        if (parameters.isArray) {
            parameters.forEachIndexed { index, parameterNode ->
                val parameterPointer = "$operationPointer/parameters/$index"
                checkParameter(parameterNode, parameterPointer, version, context, config, sourceRef)
            }
        }

        val responses = operationNode.path("responses")
        if (responses.isObject) {
            val fields = responses.fields()
            while (fields.hasNext()) {
                val (responseCode, responseNode) = fields.next()
                // An invalid code is reported, but its response object is still checked below.
                // Example: "200", "4XX" and "default" pass, while "2xx", "600" and "20" are
                // reported, because the regex wants a leading digit 1–5 followed by two digits or
                // an uppercase XX.
                if (!isValidResponseCodeString(responseCode)) {
                    context.collateFailure(
                        id,
                        config,
                        "The field `$responseCode` is not allowed here.",
                        SourceLocation(sourceRef, appendPointer(appendPointer(operationPointer, "responses"), responseCode)),
                    )
                }

                if (responseNode.isObject) {
                    val responsePointer = appendPointer(appendPointer(operationPointer, "responses"), responseCode)
                    // A response given as $ref is exempt from the description requirement at this
                    // level.
                    if (!responseNode.has("\$ref") && !responseNode.has("description")) {
                        context.collateFailure(
                            id,
                            config,
                            "The field `description` must be present on this level.",
                            SourceLocation(sourceRef, responsePointer),
                        )
                    }

                    val headers = responseNode.path("headers")
                    if (headers.isObject) {
                        val headerEntries = headers.fields()
                        while (headerEntries.hasNext()) {
                            val (headerName, headerNode) = headerEntries.next()
                            // Each header object must carry schema or content, and non-object
                            // header values are skipped. The failure points at
                            // .../responses/<code>/headers/<name> in sourceRef.
                            if (headerNode.isObject && !headerNode.has("schema") && !headerNode.has("content")) {
                                context.collateFailure(
                                    id,
                                    config,
                                    "Must contain at least one of the following fields: schema, content.",
                                    SourceLocation(sourceRef, appendPointer(appendPointer(responsePointer, "headers"), headerName)),
                                )
                            }
                        }
                    }
                }
            }
        }
    }

    private fun checkParameter(
        parameterNode: JsonNode,
        parameterPointer: String,
        version: OpenApiVersion,
        context: LintContext,
        config: RuleConfig,
        sourceRef: String,
    ) {
        // Non-object entries are ignored rather than reported. A parameter given as $ref is
        // exempt, as responses are.
        if (!parameterNode.isObject || parameterNode.has("\$ref")) return

        val hasName = parameterNode.has("name")
        val hasIn = parameterNode.has("in")
        // The in value is read only when it is a string; otherwise locationType is null, and a
        // Swagger 2 parameter falls into the non-body branch.
        val locationType = parameterNode.path("in").takeIf { it.isTextual }?.asText()
        // In Swagger 2, `{name: b, in: body, type: object}` fails because a body parameter needs
        // schema, while `{name: q, in: query, type: string}` passes. From OAS 3.0 on, type alone
        // is not enough, and the same query parameter fails without schema or content.
        val hasValidSchemaOrContent =
            if (version == OpenApiVersion.OAS2) {
                if (locationType == "body") {
                    parameterNode.has("schema")
                } else {
                    parameterNode.has("type") || parameterNode.has("schema") || parameterNode.has("content")
                }
            } else {
                parameterNode.has("schema") || parameterNode.has("content")
            }

        // All three conditions collapse into one "Invalid parameter shape." failure at the
        // parameter's own pointer, so the message does not say which part is missing.
        if (!hasName || !hasIn || !hasValidSchemaOrContent) {
            context.collateFailure(
                id,
                config,
                "Invalid parameter shape.",
                SourceLocation(sourceRef, parameterPointer),
            )
        }
    }

    private fun checkServers(rawRoot: JsonNode, version: OpenApiVersion, context: LintContext, config: RuleConfig) {
        val servers = rawRoot.path("servers")
        if (!servers.isArray) return

        servers.forEachIndexed { index, serverNode ->
            if (!serverNode.isObject) return@forEachIndexed
            // The allowed set is rebuilt for each server. For 3.2 `name` is accepted, and other
            // versions report it as unexpected.
            val allowed =
                buildSet {
                    addAll(listOf("url", "description", "variables"))
                    if (version == OpenApiVersion.OAS3_2) {
                        add("name")
                    }
                }
            checkAllowedKeys(serverNode, "#/servers/$index", allowed, context, config)

            val urlNode = serverNode.get("url")
            // A missing url is not reported here; only a present non-string url is, with its JSON
            // type in the message. For example, a number gives "Expected type `string` but got
            // `number`.".
            if (urlNode != null && !urlNode.isTextual) {
                context.collateFailure(
                    id,
                    config,
                    "Expected type `string` but got `${describeJsonType(urlNode)}`.",
                    context.locationAt("#/servers/$index/url"),
                )
            }
        }
    }

    private fun checkTags(rawRoot: JsonNode, version: OpenApiVersion, context: LintContext, config: RuleConfig) {
        val tags = rawRoot.path("tags")
        if (!tags.isArray) return

        tags.forEachIndexed { index, tagNode ->
            if (!tagNode.isObject) return@forEachIndexed
            // 3.2 adds summary, parent and kind to the tag keys; in earlier versions those keys
            // are reported as unexpected.
            val allowed =
                buildSet {
                    addAll(listOf("name", "description", "externalDocs"))
                    if (version == OpenApiVersion.OAS3_2) {
                        addAll(listOf("summary", "parent", "kind"))
                    }
                }
            checkAllowedKeys(tagNode, "#/tags/$index", allowed, context, config)
        }
    }

    /**
     * Security scheme definitions — dispatches to Swagger2 or OpenAPI 3 variant.
     */
    private fun checkSecurityDefinitions(
        rawRoot: JsonNode,
        version: OpenApiVersion,
        context: LintContext,
        config: RuleConfig,
    ) {
        when (version) {
            // OpenAPI 3 versions read components/securitySchemes, and Swagger 2 reads the root
            // securityDefinitions instead, so only one of the two sections is checked for a given
            // document.
            OpenApiVersion.OAS3_1, OpenApiVersion.OAS3_2, OpenApiVersion.OAS3_0 ->
                checkSecuritySchemes(rawRoot, version, context, config)
            OpenApiVersion.OAS2 ->
                checkSwagger2SecurityDefinitions(rawRoot, context, config)
        }
    }

    /**
     * Swagger2 security definitions.
     * - apiKey: allowed keys type/name/in/description, plus "flows" -> hint "flow"
     * - oauth2: specific flow-based key restrictions
     * - basic: forbidden name/in/flow/authorizationUrl/tokenUrl/scopes, allowed type/description
     */
    private fun checkSwagger2SecurityDefinitions(
        rawRoot: JsonNode,
        context: LintContext,
        config: RuleConfig,
    ) {
        val securityDefinitions = rawRoot.path("securityDefinitions")
        if (!securityDefinitions.isObject) return

        val fields = securityDefinitions.fields()
        while (fields.hasNext()) {
            val (schemeName, schemeNode) = fields.next()
            // Non-object scheme entries are skipped. The pointer escapes the scheme name, so a
            // name holding / stays a single pointer token.
            if (!schemeNode.isObject) continue

            val schemePointer = "#/securityDefinitions/${escapePointerToken(schemeName)}"
            // A missing or non-string type yields null, which matches no branch, so such a scheme
            // gets no key checks.
            val type = schemeNode.path("type").takeIf { it.isTextual }?.asText()
            // apiKey uses the hinting variant, so a stray `flows` key gets the message "Property
            // `flows` is not expected here.\n\nDid you mean: flow ?". Types other than apiKey,
            // oauth2 and basic are not checked.
            when (type) {
                "apiKey" ->
                    checkUnexpectedKeys(
                        schemeNode,
                        schemePointer,
                        setOf("type", "name", "in", "description"),
                        mapOf("flows" to "flow"),
                        context,
                        config,
                    )
                "oauth2" -> {
                    // name and in are in both the forbidden and the allowed set. Each is therefore
                    // reported once as "not allowed" by checkForbiddenKeys and not a second time
                    // as "not expected" by checkAllowedKeys.
                    checkForbiddenKeys(schemeNode, schemePointer, setOf("name", "in"), context, config)
                    checkAllowedKeys(
                        schemeNode,
                        schemePointer,
                        setOf("type", "flow", "authorizationUrl", "tokenUrl", "scopes", "description", "name", "in"),
                        context,
                        config,
                    )

                    // asText on a missing flow gives an empty string, which matches no branch.
                    // implicit forbids tokenUrl, password and application forbid authorizationUrl,
                    // and any other flow value adds no restriction.
                    when (schemeNode.path("flow").asText()) {
                        "implicit" -> checkForbiddenKeys(schemeNode, schemePointer, setOf("tokenUrl"), context, config)
                        "password", "application" -> checkForbiddenKeys(schemeNode, schemePointer, setOf("authorizationUrl"), context, config)
                    }
                }
                "basic" -> {
                    // This uses the same pairing as oauth2: the forbidden keys also appear in the
                    // allowed set, so each is reported once, with the "not allowed" wording.
                    checkForbiddenKeys(schemeNode, schemePointer, setOf("name", "in", "flow", "authorizationUrl", "tokenUrl", "scopes"), context, config)
                    checkAllowedKeys(schemeNode, schemePointer, setOf("type", "description", "name", "in", "flow", "authorizationUrl", "tokenUrl", "scopes"), context, config)
                }
            }
        }
    }

    /**
     * OpenAPI 3.x security schemes.
     * - apiKey: allowed keys type/name/in/description/deprecated
     * - oauth2: allowed keys type/description/flows/deprecated/oauth2MetadataUrl
     * - http: forbidden name/in, allowed type/scheme/bearerFormat/description/deprecated
     */
    private fun checkSecuritySchemes(rawRoot: JsonNode, version: OpenApiVersion, context: LintContext, config: RuleConfig) {
        val securitySchemes = rawRoot.path("components").path("securitySchemes")
        if (!securitySchemes.isObject) return

        val fields = securitySchemes.fields()
        while (fields.hasNext()) {
            val (schemeName, schemeNode) = fields.next()
            if (!schemeNode.isObject) continue

            val schemePointer = "#/components/securitySchemes/${escapePointerToken(schemeName)}"
            // Here type is read with asText directly, so a missing type gives an empty string and
            // no branch runs. Other type values, such as openIdConnect, are not checked either.
            when (schemeNode.path("type").asText()) {
                "apiKey" ->
                    checkAllowedKeys(
                        schemeNode,
                        schemePointer,
                        setOf("type", "name", "in", "description", "deprecated"),
                        context,
                        config,
                    )
                "oauth2" -> {
                    checkAllowedKeys(
                        schemeNode,
                        schemePointer,
                        setOf("type", "description", "flows", "deprecated", "oauth2MetadataUrl"),
                        context,
                        config,
                    )

                    val flows = schemeNode.path("flows")
                    // The flows pointer is built from the already escaped scheme pointer.
                    // checkOAuthFlows returns at once when flows is absent or not an object.
                    checkOAuthFlows(flows, "$schemePointer/flows", version, context, config)
                }
                "http" -> {
                    // As in the Swagger 2 branches, name and in are also in the allowed set, so
                    // they surface only through the forbidden-key message.
                    checkForbiddenKeys(schemeNode, schemePointer, setOf("name", "in"), context, config)
                    checkAllowedKeys(
                        schemeNode,
                        schemePointer,
                        setOf("type", "scheme", "bearerFormat", "description", "deprecated", "name", "in"),
                        context,
                        config,
                    )
                }
            }
        }
    }

    /**
     * OAuth2 flows.
     * - implicit: allowed authorizationUrl/refreshUrl/scopes
     * - password/clientCredentials: allowed tokenUrl/refreshUrl/scopes
     * - authorizationCode: allowed authorizationUrl/tokenUrl/refreshUrl/scopes
     * - deviceAuthorization (OAS3.2): allowed deviceAuthorizationUrl/tokenUrl/refreshUrl/scopes, REQUIRES scopes
     */
    private fun checkOAuthFlows(
        flowsNode: JsonNode,
        flowsPointer: String,
        version: OpenApiVersion,
        context: LintContext,
        config: RuleConfig,
    ) {
        if (!flowsNode.isObject) return

        // deviceAuthorization is a valid flow name only for 3.2; in other versions it is reported
        // as an unexpected key on flows.
        val allowedFlowNames: Set<String> =
            buildSet {
                addAll(listOf("implicit", "password", "clientCredentials", "authorizationCode"))
                if (version == OpenApiVersion.OAS3_2) {
                    add("deviceAuthorization")
                }
            }
        checkAllowedKeys(flowsNode, flowsPointer, allowedFlowNames, context, config)

        val fields = flowsNode.fields()
        while (fields.hasNext()) {
            val (flowName, flowNode) = fields.next()
            if (!flowNode.isObject) continue

            val flowPointer = "$flowsPointer/${escapePointerToken(flowName)}"
            // Allowed keys depend on the flow name alone, not on version, so a deviceAuthorization
            // flow outside 3.2 still has its inner keys checked against its own set. Unknown flow
            // names get an empty set, so every non-extension key inside them is reported too.
            val allowed: Set<String> =
                when (flowName) {
                    "implicit" -> setOf("authorizationUrl", "refreshUrl", "scopes")
                    "password", "clientCredentials" -> setOf("tokenUrl", "refreshUrl", "scopes")
                    "authorizationCode" -> setOf("authorizationUrl", "tokenUrl", "refreshUrl", "scopes")
                    "deviceAuthorization" -> setOf("deviceAuthorizationUrl", "tokenUrl", "refreshUrl", "scopes")
                    else -> emptySet()
                }
            checkAllowedKeys(flowNode, flowPointer, allowed, context, config)

            // deviceAuthorization is the only flow with a required key here; flows of other names
            // pass without scopes.
            if (flowName == "deviceAuthorization" && !flowNode.has("scopes")) {
                context.collateFailure(
                    id,
                    config,
                    "The field `scopes` must be present on this level.",
                    context.locationAt(flowPointer),
                )
            }
        }
    }

    /**
     * OAS3.2 only: `discriminator` objects may only contain propertyName, mapping and defaultMapping.
     */
    private fun checkDiscriminators(rawRoot: JsonNode, version: OpenApiVersion, context: LintContext, config: RuleConfig) {
        // Discriminator keys are checked for 3.2 documents only; earlier versions skip the walk
        // entirely.
        if (version != OpenApiVersion.OAS3_2) return
        context.openApiServices.walkRaw { located ->
            checkDiscriminatorNode(this, context, config, located)
        }
    }

    /**
     * XML `nodeType` must be one of element, attribute, text, cdata, none.
     */
    private fun checkXmlNodeTypes(rawRoot: JsonNode, context: LintContext, config: RuleConfig) {
        val xmlNodeTypeAllowedValues = setOf("element", "attribute", "text", "cdata", "none")
        context.openApiServices.walkRaw { located ->
            checkXmlNodeTypeNode(xmlNodeTypeAllowedValues, context, this, config, located)
        }
    }

    /**
     * Reports `null` entries in `components/schemas`, and `allOf` items whose `$ref` points at a
     * `components/requestBodies` entry that has `content`.
     */
    private fun checkSchemaNulls(
        rawRoot: JsonNode,
        context: LintContext,
        config: RuleConfig,
    ) {
        // Only entries directly under components/schemas are visited, and each gets both the null
        // test and the allOf test. A null entry yields a MissingNode for path("allOf"), which is
        // not an array, so it stops after the null report.
        val schemas = rawRoot.path("components").path("schemas")
        if (!schemas.isObject) return

        val entries = schemas.fields()
        while (entries.hasNext()) {
            val (schemaName, schemaNode) = entries.next()
            if (schemaNode.isNull) {
                // When this lookup returns a pointer, the failure gets it as a second location in
                // the main document source; otherwise only the owner location is passed.
                val refPointer = context.openApiServices.findRefPointer("#/components/schemas/$schemaName")
                val ownerLocation = context.locationAt("#/components/schemas/${escapePointerToken(schemaName)}")
                val refLocation = refPointer?.let { SourceLocation(context.openApi.document.source, it) }
                context.collateFailure(
                    id,
                    config,
                    "Expected type `Schema` (object) but got `null`",
                    ownerLocation,
                    refLocation,
                )
            }

            // $ref inside allOf pointing to requestBodies with content field
            val allOf = schemaNode.path("allOf")
            if (allOf.isArray) {
                allOf.forEachIndexed { index, allOfChild ->
                    val refNode = allOfChild.get("\$ref") ?: return@forEachIndexed
                    if (!refNode.isTextual) return@forEachIndexed
                    val refString = refNode.asText()
                    // The resolved target carries its own root, pointer and source. That source,
                    // not the main document, goes into the primary failure location.
                    val target = OpenApiRefSupport.resolveRefTarget(context.openApi.document, context.openApi.document.source, refString) ?: return@forEachIndexed
                    val targetNode = OpenApiRawTree.nodeAtPointer(target.root, target.pointer) ?: return@forEachIndexed
                    // Example: an allOf item {$ref: '#/components/requestBodies/Pet'} whose target
                    // has content is reported at #/components/requestBodies/Pet/content, with
                    // #/components/schemas/<name>/allOf/0 as the second location. A request body
                    // without content, or a target outside requestBodies, is not reported.
                    if (target.pointer.startsWith("#/components/requestBodies/") && targetNode.isObject && targetNode.has("content")) {
                        context.collateFailure(
                            id,
                            config,
                            "Property `content` is not expected here.",
                            SourceLocation(target.source, "${target.pointer}/content"),
                            SourceLocation(context.openApi.document.source, "#/components/schemas/${escapePointerToken(schemaName)}/allOf/$index"),
                        )
                    }
                }
            }
        }
    }

    /**
     * `$ref`s in schema contexts (outside the direct allOf items of `components/schemas` entries)
     * must not point at a `components/requestBodies` entry that has `content`.
     */
    private fun checkRefRequestBodyTargets(context: LintContext, config: RuleConfig) {
        // The walk visits every raw node, and checkRefNode narrows the work to $ref values in
        // schema contexts.
        context.openApiServices.walkRaw { located ->
            checkRefNode(this, context, config, located)
        }
    }

    // ── Helpers ──

    /**
     * Reports unknown fields on [node] (keys not starting with "x-" and not in [allowedKeys]).
     * If [node] is not an object, does nothing.
     */
    private fun checkAllowedKeys(
        node: JsonNode,
        pointer: String,
        allowedKeys: Set<String>,
        context: LintContext,
        config: RuleConfig,
        sourceRef: String = context.openApi.document.source,
    ) {
        // Non-object nodes are ignored, so callers can pass path lookups without testing the type
        // first.
        if (!node.isObject) return
        val fieldNames = node.fieldNames()
        while (fieldNames.hasNext()) {
            val fieldName = fieldNames.next()
            // Extension keys starting with x- are never reported, whatever the allowed set.
            if (fieldName.startsWith("x-")) continue
            if (fieldName !in allowedKeys) {
                // Each offending key is reported at its own escaped pointer inside sourceRef,
                // which defaults to the main document.
                context.collateFailure(
                    id,
                    config,
                    "Property `$fieldName` is not expected here.",
                    SourceLocation(sourceRef, "$pointer/${escapePointerToken(fieldName)}"),
                )
            }
        }
    }

    /**
     * Like [checkAllowedKeys] but with a hint message for specific unexpected keys.
     */
    private fun checkUnexpectedKeys(
        node: JsonNode,
        pointer: String,
        allowedKeys: Set<String>,
        hints: Map<String, String>,
        context: LintContext,
        config: RuleConfig,
    ) {
        if (!node.isObject) return
        val fieldNames = node.fieldNames()
        while (fieldNames.hasNext()) {
            val fieldName = fieldNames.next()
            if (fieldName.startsWith("x-")) continue
            if (fieldName !in allowedKeys) {
                // Unlike checkAllowedKeys, a hint for the key adds a "Did you mean" line to the
                // message, and the location always uses the main document.
                val hint = hints[fieldName]
                val message =
                    if (hint != null) {
                        "Property `$fieldName` is not expected here.\n\nDid you mean: $hint ?"
                    } else {
                        "Property `$fieldName` is not expected here."
                    }
                context.collateFailure(id, config, message, context.locationAt("$pointer/${escapePointerToken(fieldName)}"))
            }
        }
    }

    /**
     * Reports fields present in [node] that appear in [forbiddenKeys].
     */
    private fun checkForbiddenKeys(
        node: JsonNode,
        pointer: String,
        forbiddenKeys: Set<String>,
        context: LintContext,
        config: RuleConfig,
    ) {
        // The loop runs over the forbidden set rather than the node's fields, so failures follow
        // the set's insertion order. A node that isn't an object has no fields and yields nothing.
        for (key in forbiddenKeys) {
            if (node.has(key)) {
                context.collateFailure(
                    id,
                    config,
                    "The field `$key` is not allowed here.",
                    context.locationAt("$pointer/${escapePointerToken(key)}"),
                )
            }
        }
    }

    /**
     * The method names listed here match HTTP_METHOD_KEYS. For 3.2, query and additionalOperations
     * are added because the loop in checkPathsField handles both.
     */
    private fun pathItemAllowedKeys(version: OpenApiVersion): Set<String> =
        buildSet {
            addAll(listOf("\$ref", "summary", "description", "servers", "parameters", "get", "put", "post", "delete", "options", "head", "patch", "trace"))
            if (version == OpenApiVersion.OAS3_2) {
                add("query")
                add("additionalOperations")
            }
        }

    /**
     * Swagger 2 operations accept consumes, produces and schemes, while OpenAPI 3 operations
     * accept requestBody, callbacks and servers instead. Any key outside the chosen set that does
     * not start with x- is reported.
     */
    private fun operationAllowedKeys(version: OpenApiVersion): Set<String> =
        if (version == OpenApiVersion.OAS2) {
            setOf(
                "tags",
                "summary",
                "description",
                "externalDocs",
                "operationId",
                "consumes",
                "produces",
                "parameters",
                "responses",
                "schemes",
                "deprecated",
                "security",
            )
        } else {
            setOf(
                "tags",
                "summary",
                "description",
                "externalDocs",
                "operationId",
                "parameters",
                "requestBody",
                "responses",
                "callbacks",
                "deprecated",
                "security",
                "servers",
            )
        }

    private fun String.isHttpMethod(version: OpenApiVersion): Boolean =
        HTTP_METHOD_KEYS.contains(this) || (version == OpenApiVersion.OAS3_2 && this == "query")

    /**
     * "default" is accepted by exact match; every other code must match RESPONSE_CODE_REGEX in
     * full.
     */
    private fun isValidResponseCodeString(responseCode: String): Boolean = responseCode == "default" || RESPONSE_CODE_REGEX.matches(responseCode)

    /**
     * ~ must be replaced before /, or the ~ introduced by ~1 would be escaped again. Example:
     * "a/b~c" becomes "a~1b~0c", whereas the reversed order would give "a~01b~0c".
     */
    private fun escapePointerToken(value: String): String = value.replace("~", "~0").replace("/", "~1")

    /**
     * The token is escaped before joining. If joinPointer returns null, the base pointer is
     * returned unchanged, so the failure then points at the parent.
     */
    private fun appendPointer(base: String, token: String): String = SourceLocation.joinPointer(base, escapePointerToken(token)) ?: base

    /** Location of [pointer] in the main document. */
    private fun LintContext.locationAt(pointer: String): SourceLocation = SourceLocation(openApi.document.source, pointer)

    /**
     * The result is used in failure messages. The else branch lowercases the node type name for
     * kinds not listed, for example binary, missing or POJO nodes.
     */
    private fun describeJsonType(node: JsonNode): String =
        when {
            node.isTextual -> "string"
            node.isNumber -> "number"
            node.isBoolean -> "boolean"
            node.isArray -> "array"
            node.isObject -> "object"
            node.isNull -> "null"
            else -> node.nodeType.name.lowercase()
        }

    /**
     * The decision rests on substring tests of the pointer, with security and example pointers
     * excluded first. Example: #/components/schemas/Pet/properties/kind/type passes through
     * /components/schemas/, while #/components/securitySchemes/k/type and
     * #/components/schemas/Pet/example/type are rejected.
     */
    private fun isSchemaTypePointer(pointer: String): Boolean {
        if (pointer.contains("/securityDefinitions/") || pointer.contains("/securitySchemes/")) {
            return false
        }
        if (pointer.contains("/example/") || pointer.contains("/examples/")) {
            return false
        }

        return pointer.contains("/schema/") ||
            pointer.contains("/components/schemas/") ||
            pointer.contains("/definitions/") ||
            pointer.contains("/properties/") ||
            pointer.contains("/allOf/") ||
            pointer.contains("/oneOf/") ||
            pointer.contains("/anyOf/") ||
            pointer.contains("/not/") ||
            pointer.endsWith("/items") ||
            pointer.contains("/items/")
    }

    /**
     * A schema's required array is told apart from the boolean required of parameters and request
     * bodies by path. Any pointer under parameters, requestBody or responses is dropped, including
     * schemas nested there. Example: #/components/schemas/Pet/required is checked, while
     * #/paths/~1p/get/responses/200/content/application~1json/schema/required is not.
     */
    private fun isRequiredArrayPointer(pointer: String): Boolean {
        if (!pointer.endsWith("/required") || isPropertyNamePointer(pointer)) return false

        if (pointer.contains("/parameters/")) return false
        if (pointer.contains("/requestBody/")) return false
        if (pointer.contains("/responses/")) return false

        return pointer.contains("/components/schemas/") ||
            pointer.contains("/properties/") ||
            pointer.contains("/allOf/") ||
            pointer.contains("/oneOf/") ||
            pointer.contains("/anyOf/") ||
            pointer.contains("/items/")
    }

    /**
     * Unlike the other pointer tests, this one has no exclusion list. Example:
     * #/paths/~1p/get/parameters/0/schema/enum is checked through /schema/.
     */
    private fun isEnumArrayPointer(pointer: String): Boolean {
        if (!pointer.endsWith("/enum") || isPropertyNamePointer(pointer)) return false

        return pointer.contains("/components/schemas/") ||
            pointer.contains("/schema/") ||
            pointer.contains("/properties/") ||
            pointer.contains("/allOf/") ||
            pointer.contains("/oneOf/") ||
            pointer.contains("/anyOf/") ||
            pointer.contains("/items/")
    }

    /**
     * A pointer's last token names a property when it sits under a `properties` keyword. In a run
     * of `properties` tokens keyword and name alternate, and under schemas or definitions the
     * first is a schema name. Example: #/components/schemas/Pet/properties/required names one.
     */
    private fun isPropertyNamePointer(pointer: String): Boolean {
        val parents = pointer.split("/").dropLast(1)
        val run = parents.takeLastWhile { it == "properties" }.size
        val shift = if (parents.getOrNull(parents.size - run - 1) in setOf("schemas", "definitions")) 1 else 0
        return (run - shift) % 2 == 1
    }

    /**
     * A $ref value counts when its pointer holds one of the same substrings used by
     * isEnumArrayPointer. A $ref directly under a response, such as
     * #/paths/~1p/get/responses/200/$ref, is not matched.
     */
    private fun isRefPointer(pointer: String): Boolean =
        pointer.endsWith("/\$ref") &&
            (
                pointer.contains("/components/schemas/") ||
                    pointer.contains("/schema/") ||
                    pointer.contains("/properties/") ||
                    pointer.contains("/allOf/") ||
                    pointer.contains("/oneOf/") ||
                    pointer.contains("/anyOf/") ||
                    pointer.contains("/items/")
            )

    private companion object {
        // These names are read by isHttpMethod; query is added separately for 3.2.
        val HTTP_METHOD_KEYS = setOf("get", "put", "post", "delete", "options", "head", "patch", "trace")

        // This root whitelist is applied only to 3.2 documents. `$self` is written as "\$self" so
        // Kotlin does not treat it as a string template.
        val OAS32_ROOT_KEYS =
            setOf(
                "openapi",
                "info",
                "jsonSchemaDialect",
                "servers",
                "paths",
                "webhooks",
                "components",
                "security",
                "tags",
                "externalDocs",
                "\$self",
            )

        // The pattern is anchored: one digit 1–5, then either exactly two digits or an uppercase
        // XX. Example: 404 and 5XX match, while 4xx, 1000 and 99 don't.
        val RESPONSE_CODE_REGEX = Regex("""^[1-5](?:\d{2}|XX)$""")

        // ── Walk-visitor checks ──

        fun checkNonNegativeNode(
            nonNegKeys: Set<String>,
            context: LintContext,
            rule: StructRule,
            config: RuleConfig,
            located: OpenApiRawTree.LocatedNode,
        ) {
            // Only numeric values of the listed keys are tested, and the value is compared as a
            // double. So -0.5 and -1 are reported, while 0 passes.
            if (located.key !in nonNegKeys || !located.node.isNumber) return

            if (located.node.asDouble() < 0.0) {
                // locationAt is a member extension of StructRule, so the companion needs
                // with(rule) to supply the dispatch receiver.
                context.collateFailure(
                    rule.id,
                    config,
                    "The value of the ${located.key} field must be greater than or equal to 0",
                    with(rule) { context.locationAt(located.pointer) },
                )
            }
        }

        fun checkTypeNode(
            rule: StructRule,
            allowedTypes: Set<String>,
            context: LintContext,
            config: RuleConfig,
            located: OpenApiRawTree.LocatedNode,
        ) {
            // All three gates must pass: the key is type, the value is a string, and the pointer
            // is in a schema context. Example: "type": "file" in a schema is reported as "Expected
            // type `Schema` but got `file`".
            if (located.key != "type" || !located.node.isTextual || !rule.isSchemaTypePointer(located.pointer)) {
                return
            }

            if (located.node.asText() !in allowedTypes) {
                context.collateFailure(
                    rule.id,
                    config,
                    "Expected type `Schema` but got `${located.node.asText()}`",
                    with(rule) { context.locationAt(located.pointer) },
                )
            }
        }

        fun checkRequiredNode(
            rule: StructRule,
            context: LintContext,
            config: RuleConfig,
            located: OpenApiRawTree.LocatedNode,
        ) {
            // A failure is reported only when the gates pass and the value is not an array. For
            // example, required: true inside components/schemas/Pet gives "Expected type `array`
            // but got `boolean`.".
            if (located.key != "required" || !rule.isRequiredArrayPointer(located.pointer) || located.node.isArray) {
                return
            }

            context.collateFailure(
                rule.id,
                config,
                "Expected type `array` but got `${rule.describeJsonType(located.node)}`.",
                with(rule) { context.locationAt(located.pointer) },
            )
        }

        fun checkEnumNode(
            rule: StructRule,
            context: LintContext,
            config: RuleConfig,
            located: OpenApiRawTree.LocatedNode,
        ) {
            // There is no key test here: the pointer suffix /enum alone selects the node, and any
            // non-array value is reported with its JSON type.
            if (!rule.isEnumArrayPointer(located.pointer) || located.node.isArray) {
                return
            }

            context.collateFailure(
                rule.id,
                config,
                "Expected type `array` but got `${rule.describeJsonType(located.node)}`.",
                with(rule) { context.locationAt(located.pointer) },
            )
        }

        fun checkDiscriminatorNode(
            rule: StructRule,
            context: LintContext,
            config: RuleConfig,
            located: OpenApiRawTree.LocatedNode,
        ) {
            // The discriminator's own pointer becomes the base, so an extra key x is reported at
            // .../discriminator/x, while extension keys pass.
            if (located.key != "discriminator" || !located.node.isObject) return
            rule.checkAllowedKeys(
                located.node,
                located.pointer,
                setOf("propertyName", "mapping", "defaultMapping"),
                context,
                config,
            )
        }

        fun checkXmlNodeTypeNode(
            xmlNodeTypeValues: Set<String>,
            context: LintContext,
            rule: StructRule,
            config: RuleConfig,
            located: OpenApiRawTree.LocatedNode,
        ) {
            // Only xml objects and their nodeType child are examined. A missing nodeType is
            // accepted, while a non-string or unlisted value is reported at .../xml/nodeType.
            if (located.key != "xml" || !located.node.isObject) return
            val nodeType = located.node.get("nodeType") ?: return
            if (!nodeType.isTextual || nodeType.asText() !in xmlNodeTypeValues) {
                context.collateFailure(
                    rule.id,
                    config,
                    "`nodeType` can be one of the following only: \"element\", \"attribute\", \"text\", \"cdata\", \"none\".",
                    with(rule) { context.locationAt("${located.pointer}/nodeType") },
                )
            }
        }

        fun checkRefNode(
            rule: StructRule,
            context: LintContext,
            config: RuleConfig,
            located: OpenApiRawTree.LocatedNode,
        ) {
            if (!rule.isRefPointer(located.pointer)) return
            // The direct allOf items of components/schemas entries are skipped here; they are
            // reported by checkSchemaNulls with the same message.
            if (Regex("^#?/components/schemas/[^/]+/allOf/\\d+/\\\$ref$").matches(located.pointer)) return
            if (!located.node.isTextual) return

            val refString = located.node.asText()
            // The ref is resolved and its target tested the same way as in the allOf check of
            // checkSchemaNulls. The primary location is the content key in the target's source,
            // and the second is the referencing $ref in the main document.
            val target = OpenApiRefSupport.resolveRefTarget(context.openApi.document, context.openApi.document.source, refString) ?: return
            val targetNode = OpenApiRawTree.nodeAtPointer(target.root, target.pointer) ?: return
            if (target.pointer.startsWith("#/components/requestBodies/") && targetNode.isObject && targetNode.has("content")) {
                context.collateFailure(
                    rule.id,
                    config,
                    "Property `content` is not expected here.",
                    SourceLocation(target.source, "${target.pointer}/content"),
                    SourceLocation(context.openApi.document.source, located.pointer),
                )
            }
        }
    }
}
