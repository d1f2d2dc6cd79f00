/*
 * Applies user-configured lint rules to an OpenAPI document tree and reports each violation as a
 * LintProblem. lint turns each RuleConfig2 into a RuleDefinition holding a target, assertions and
 * optional when-conditions. It then walks the raw tree once into an index of typed SpecNodes and
 * evaluates the rules in configuration order. For each candidate node, parent-key filters run
 * first, then the when-conditions along its ancestor chain, then the assertions; the resulting
 * AssertionFailures are grouped by pointer into problems with a templated message. The walk
 * follows $ref links into the same or other files and tracks the ref keys already visited on the
 * current path.
 */
package io.ralraro.linter.internal.spec.rules

import com.fasterxml.jackson.databind.JsonNode
import io.ralraro.linter.internal.config.RuleConfig2
import io.ralraro.linter.internal.model.LintProblem
import io.ralraro.linter.internal.model.SourceLocation
import io.ralraro.linter.internal.spec.JsonPointers
import io.ralraro.linter.internal.checks.LintContext
import java.nio.file.Path

internal object ConfigurableRuleLinter {
    // Keys whose presence marks an object as a path item.
    private val PATH_ITEM_KEYS = setOf(
        "get", "put", "post", "delete", "options", "head", "patch", "trace",
        "servers", "parameters", "summary", "description",
    )

    /**
     * checkAssertion has one branch for each of these 17 names; parseAssertions rejects any other
     * name while the configuration is being read.
     */
    private val SUPPORTED_ASSERTIONS = setOf(
        "pattern", "notPattern", "enum", "defined", "required", "disallowed", "nonEmpty",
        "minLength", "maxLength", "casing", "sortOrder", "mutuallyExclusive", "mutuallyRequired",
        "requireAny", "ref", "const", "contains",
    )

    // Assertions that are checked once per key of map-like nodes.
    private val PER_KEY_ASSERTIONS = setOf("pattern", "notPattern", "enum", "disallowed", "casing", "const", "ref")

    /**
     * Returns before buildRuleIndex when there are no configs, so a missing rawTree only throws
     * once at least one rule is configured.
     */
    fun lint(context: LintContext, configs: List<RuleConfig2>): List<LintProblem> {
        if (configs.isEmpty()) return emptyList()

        // The same type table both validates rule targets in parseTarget and drives the child
        // types chosen in visit.
        val nodeTypes = NodeTypeRegistry.forDocument(context.normalizedDocument)
        // The list index becomes the rule's order; the first malformed config throws, so no rule
        // runs if any config is invalid.
        val rules = configs.mapIndexed { index, config -> toRule(config = config, index = index, nodeTypes = nodeTypes) }
        // One walk of the tree is shared by every rule.
        val ruleIndex = buildRuleIndex(context = context, nodeTypes = nodeTypes)
        // order values come from mapIndexed and are therefore unique, so this sort keeps the
        // configuration order and id only breaks ties that cannot occur.
        val problems = rules.sortedWith(compareBy(RuleDefinition::order, RuleDefinition::id)).flatMap { rule ->
            evaluateRule(rule = rule, index = ruleIndex, nodeTypes = nodeTypes)
        }

        // problemKey includes the rule id, so this removes only repeats from the same rule. One
        // example is two $refs to the same component, which create child nodes at the same
        // resolved location and report identical problems there.
        return problems.distinctBy(::problemKey)
    }

    private fun toRule(config: RuleConfig2, index: Int, nodeTypes: Map<String, NodeTypeDefinition>): RuleDefinition {
        val options = config.rule.options
        val target = parseTarget(
            ruleId = config.id,
            location = "on",
            rawTarget = options["on"],
            nodeTypes = nodeTypes,
        )
        val assertions = parseAssertions(config.id, options["must"])
        // 'when' is optional. A missing or non-list value yields no conditions, and each entry
        // must be a map with its own 'on' and 'must', validated like the rule's own.
        val conditions = (options["when"] as? List<*>)?.mapIndexed { whenIndex, rawClause ->
            val clause = rawClause as? Map<*, *> ?: error("${config.id}: invalid when clause at index $whenIndex.")
            WhenCondition(
                parseTarget(config.id, "when[$whenIndex].on", clause["on"], nodeTypes),
                parseAssertions(config.id, clause["must"]),
            )
        } ?: emptyList()

        // 'reference' is kept only if it is a string, while 'fix' may be a single value or a list.
        return RuleDefinition(
            id = config.id,
            severity = config.rule.severity,
            message = config.rule.message,
            reference = options["reference"] as? String,
            suggestions = parseStringList(options["fix"]),
            on = target,
            assertions = assertions,
            conditions = conditions,
            order = index,
        )
    }

    private fun parseTarget(
        ruleId: String,
        location: String,
        rawTarget: Any?,
        nodeTypes: Map<String, NodeTypeDefinition>,
    ): RuleTarget {
        // 'on' must be a map whose 'type' is non-blank. The special type 'any' skips the registry
        // check, and every other type must be registered.
        val target = rawTarget as? Map<*, *> ?: error("$ruleId: '$location' is required.")
        val type = target["type"]?.toString()?.takeIf { it.isNotBlank() }
            ?: error("$ruleId: '$location.type' is required.")
        if (type != "any" && !nodeTypes.containsKey(type)) {
            error("$ruleId: unknown node type '$type'.")
        }
        // matchParentKeys stays as raw text and is compiled by toRegex each time a node is
        // filtered.
        return RuleTarget(
            type = type,
            property = parseProperties(target["property"]),
            filterInParentKeys = parseStringList(target["filterInParentKeys"]),
            filterOutParentKeys = parseStringList(target["filterOutParentKeys"]),
            matchParentKeys = target["matchParentKeys"] as? String,
        )
    }

    private fun parseAssertions(ruleId: String, rawAssertions: Any?): Map<String, Any?> {
        // A missing or non-map 'must' throws. Keys are converted with toString, and a null key
        // throws.
        val assertions = rawAssertions as? Map<*, *> ?: error("$ruleId: 'must' is required.")
        return assertions.entries.associate { (key, value) ->
            val name = key?.toString() ?: error("$ruleId: assertion name must be string.")
            validateAssertionName(ruleId, name)
            name to value
        }
    }

    /**
     * Both paths throw. Names containing a slash only get a more specific message.
     */
    private fun validateAssertionName(ruleId: String, name: String) {
        if (name in SUPPORTED_ASSERTIONS) return
        if (name.contains("/")) {
            error("$ruleId: Configurable rules support built-in assertions only. Unsupported assertion '$name'.")
        }
        error("$ruleId: Unsupported assertion '$name'.")
    }

    private fun evaluateRule(
        rule: RuleDefinition,
        index: RuleEvaluationIndex,
        nodeTypes: Map<String, NodeTypeDefinition>,
    ): List<LintProblem> {
        // 'any' scans every indexed node in walk order. A registered type that no node in the
        // document has yields no candidates.
        val candidates = if (rule.on.type == "any") {
            index.allNodes
        } else {
            index.nodesByType[rule.on.type] ?: emptyList()
        }

        return buildList {
            for (node in candidates) {
                // A node is asserted on only after it passes the parent filters and every
                // when-condition; each node's failures become problems separately.
                if (matchesParentFilters(rule.on, node) && matchesConditions(node, rule.conditions, nodeTypes)) {
                    val failures = evaluateAssertions(rule.assertions, node, rule.on, nodeTypes)
                    if (failures.isNotEmpty()) {
                        addAll(toProblems(rule, node, failures))
                    }
                }
            }
        }
    }

    /**
     * Produces one problem per distinct pointer among the failures, so a map whose three keys
     * break a casing rule yields three problems.
     */
    private fun toProblems(rule: RuleDefinition, node: SpecNode, failures: List<AssertionFailure>): List<LintProblem> =
        groupByPointer(failures).map { group ->
            val location = group.first().location ?: node.location
            val subject = describeTarget(rule.on)
            val template = rule.message
                ?: "${rule.id} failed because the $subject didn't meet the assertions: {{problems}}"
            val message = renderMessage(
                template,
                mapOf(
                    "problems" to formatFailures(group),
                    "assertionName" to rule.id,
                    "nodeType" to rule.on.type,
                    "key" to (node.key ?: ""),
                    "property" to rule.on.property.joinToString(", "),
                    "pointer" to (location.pointer ?: ""),
                    "file" to fileName(location.source.absoluteRef),
                ),
            ) + formatSuggestions(rule.suggestions)
            LintProblem(
                ruleId = rule.id,
                severity = rule.severity,
                message = message,
                location = listOf(location),
                suggest = rule.suggestions,
                reference = rule.reference,
                occurrences = 1,
            )
        }

    /**
     * Each filter accepts either the node's own key or the key of its immediate parent. For
     * example, with filterInParentKeys ["responses"], a node keyed "200" under a parent keyed
     * "responses" passes.
     */
    private fun matchesParentFilters(target: RuleTarget, node: SpecNode): Boolean {
        val parentKey = node.parents.lastOrNull()?.key
        if (target.filterInParentKeys.isNotEmpty()) {
            val keyMatches = node.key?.let { it in target.filterInParentKeys } ?: false
            val parentMatches = parentKey?.let { it in target.filterInParentKeys } ?: false
            if (!keyMatches && !parentMatches) return false
        }
        if (target.filterOutParentKeys.isNotEmpty()) {
            val keyMatches = node.key?.let { it in target.filterOutParentKeys } ?: false
            val parentMatches = parentKey?.let { it in target.filterOutParentKeys } ?: false
            if (keyMatches || parentMatches) return false
        }
        if (target.matchParentKeys != null) {
            val regex = toRegex(target.matchParentKeys)
            // containsMatchIn is unanchored, so the pattern "2" also matches the key "200" unless
            // the pattern adds ^ and $.
            val keyMatches = node.key?.let { regex.containsMatchIn(it) } ?: false
            val parentMatches = parentKey?.let { regex.containsMatchIn(it) } ?: false
            if (!keyMatches && !parentMatches) return false
        }
        return true
    }

    // Each condition must match an ancestor (or the node itself) below the one matched by the previous condition.
    private fun matchesConditions(
        node: SpecNode,
        conditions: List<WhenCondition>,
        nodeTypes: Map<String, NodeTypeDefinition>,
    ): Boolean {
        if (conditions.isEmpty()) return true
        // parents run from the root down to the immediate parent, so this chain ends with the node
        // itself and conditions are searched top-down.
        val chain = node.parents + node
        var start = 0
        for (condition in conditions) {
            var found = -1
            // For example, with conditions [Operation, Schema] on a Schema node, the Operation is
            // found at some position p, and the Schema search starts at p+1, which may be the node
            // itself.
            for (position in start until chain.size) {
                val candidate = chain[position]
                // The candidate must match by exact type name and pass its own parent filters, and
                // its assertions must produce no failures.
                if (candidate.type == condition.on.type && matchesParentFilters(condition.on, candidate) &&
                    evaluateAssertions(condition.assertions, candidate, condition.on, nodeTypes).isEmpty()
                ) {
                    found = position
                    break
                }
            }
            if (found == -1) return false
            start = found + 1
        }
        return true
    }

    private fun evaluateAssertions(
        assertions: Map<String, Any?>,
        node: SpecNode,
        target: RuleTarget,
        nodeTypes: Map<String, NodeTypeDefinition>,
    ): List<AssertionFailure> = buildList {
        for ((name, expected) in assertions) {
            // With a property list, 'disallowed' is skipped entirely rather than checked against
            // the properties.
            if (name == "disallowed" && target.property.isNotEmpty()) continue
            // An assertion can expand into several targets, for example one per map key, and all
            // of their failures are collected.
            for (assertionTarget in assertionTargets(node, target, nodeTypes, name)) {
                addAll(checkAssertion(name, assertionTarget.value, expected, assertionTarget.location))
            }
        }
    }

    private fun assertionTargets(
        node: SpecNode,
        target: RuleTarget,
        nodeTypes: Map<String, NodeTypeDefinition>,
        assertion: String,
    ): List<AssertionTarget> {
        // Without properties, the node's kind decides the value under test. Types missing from the
        // registry are treated as OBJECT.
        val properties = target.property
        if (properties.isEmpty()) {
            // 'ref' always inspects the raw JSON so it can look for a $ref field.
            if (assertion == "ref") return listOf(AssertionTarget(node.json, node.location))
            val kind = nodeTypes[node.type]?.kind ?: NodeKind.OBJECT
            if (kind != NodeKind.MAP && kind != NodeKind.PATHS) {
                // A list node is tested as the whole converted array. For example, 'sortOrder'
                // compares all the items, and 'contains' looks for values among them.
                if (kind == NodeKind.LIST) return listOf(AssertionTarget(toValue(node.json), node.location))
                if (assertion == "disallowed") {
                    // Each key gets its own target and child location, so every disallowed key is
                    // reported at its own pointer.
                    return keysOf(node).map { key -> AssertionTarget(key, node.location.child(key)) }
                }
                // Other assertions test the object's key list; for example, required ["type"]
                // fails when "type" is not among the keys.
                return listOf(AssertionTarget(keysOf(node), node.location))
            }
            val keys = keysOf(node)
            // Per-key assertions check each map key, for example casing on every path or property
            // name. Other assertions see the full key list.
            if (assertion !in PER_KEY_ASSERTIONS) return listOf(AssertionTarget(keys, node.location))
            return keys.map { key -> AssertionTarget(key, node.location.child(key)) }
        }
        return properties.map { property ->
            if (property == "\$key") {
                AssertionTarget(node.key, node.location)
            } else {
                AssertionTarget(toValue(node.json.get(property)), node.location.child(property))
            }
        }
    }

    private fun checkAssertion(
        name: String,
        actual: Any?,
        expected: Any?,
        location: SourceLocation,
    ): List<AssertionFailure> = when (name) {
        "notPattern" -> if (actual == null || isObjectNode(actual)) {
            emptyList()
        } else {
            val regex = toRegex(expected)
            // Values are tested by their string form, so numbers and booleans can match too; each
            // matching value becomes its own failure.
            asValueList(actual).filter { regex.containsMatchIn(it.toString()) }
                .map { AssertionFailure(location, "\"$it\" should not match a regex $expected") }
        }
        "casing" -> if (actual == null || isObjectNode(actual)) {
            emptyList()
        } else {
            // Style names not listed here leave the regex null, so every value is reported. For
            // camelCase, "userId" passes and "UserId" fails.
            val regex = when (expected) {
                "camelCase" -> Regex("^[a-z][a-zA-Z0-9]*$")
                "kebab-case" -> Regex("^([a-z][a-z0-9]*)(-[a-z0-9]+)*$")
                "snake_case" -> Regex("^([a-z][a-z0-9]*)(_[a-z0-9]+)*$")
                "PascalCase" -> Regex("^[A-Z][a-zA-Z0-9]+$")
                "MACRO_CASE" -> Regex("^([A-Z][A-Z0-9]*)(_[A-Z0-9]+)*$")
                "COBOL-CASE" -> Regex("^([A-Z][A-Z0-9]*)(-[A-Z0-9]+)*$")
                "flatcase" -> Regex("^[a-z][a-z0-9]+$")
                else -> null
            }
            asValueList(actual).filter { regex?.matches(it.toString()) != true }
                .map { AssertionFailure(location, "\"$it\" should use $expected") }
        }
        "disallowed" -> if (actual == null || isObjectNode(actual)) {
            emptyList()
        } else {
            // For an object target, the values compared here are its keys, so disallowed
            // ["x-internal"] reports that key when it is present.
            val disallowed = asList(expected)
            asValueList(actual).filter { it in disallowed }
                .map { AssertionFailure(location, "\"$it\" is disallowed") }
        }
        "maxLength" -> if (actual == null) {
            emptyList()
        } else {
            // lengthOf gives a length only for strings, lists and textual or array JSON. Any other
            // value, such as a number, takes the failure branch; for example, maxLength 3 on
            // "abcd" fails because 4 > 3.
            val length = lengthOf(actual)
            if (length != null && length <= toInt(expected)) {
                emptyList()
            } else {
                listOf(AssertionFailure(location, "Should have at most ${toInt(expected)} characters"))
            }
        }
        "pattern" -> if (actual == null || isObjectNode(actual)) {
            emptyList()
        } else {
            val regex = toRegex(expected)
            asValueList(actual).filter { !regex.containsMatchIn(it.toString()) }
                .map { AssertionFailure(location, "\"$it\" should match a regex $expected") }
        }
        "contains" -> {
            // A scalar actual is wrapped, so a value equal to the expected item passes; each
            // expected item that is absent gets its own failure.
            val values = actual as? List<*> ?: listOf(actual)
            asList(expected).filter { it !in values }
                .map { AssertionFailure(location, "$it should be in the list") }
        }
        "required" -> {
            // Only a list counts here, typically an object's key list. A non-list actual is
            // treated as empty, so every required name is reported.
            val values = actual as? List<*> ?: emptyList<Any?>()
            asList(expected).filter { it !in values }
                .map { AssertionFailure(location, "$it is required") }
        }
        "sortOrder" -> if (actual !is List<*>) {
            emptyList()
        } else {
            // The sort uses string forms, so [10, 9] counts as ascending because "10" sorts before
            // "9". Any expected value other than "desc" means ascending.
            val sorted = actual.sortedWith(compareBy { it.toString() })
            if (actual == if (expected == "desc") sorted.reversed() else sorted) {
                emptyList()
            } else {
                listOf(AssertionFailure(location, "Should be sorted in ${expected ?: "asc"} order"))
            }
        }
        "minLength" -> if (actual == null) {
            emptyList()
        } else {
            val length = lengthOf(actual)
            if (length != null && length >= toInt(expected)) {
                emptyList()
            } else {
                listOf(AssertionFailure(location, "Should have at least ${toInt(expected)} characters"))
            }
        }
        "ref" -> {
            // Only a JSON object can carry $ref, and a JSON null $ref counts as absent.
            val ref = if (actual is JsonNode && actual.isObject) {
                actual.get("\$ref")?.takeIf { !it.isNull }?.asText()
            } else {
                null
            }
            // A boolean demands the presence or absence of a $ref. Any other value is a regex that
            // must match the ref text; for example, "^#/components/" accepts
            // "#/components/schemas/Pet".
            if (expected is Boolean) {
                val satisfied = if (expected) !ref.isNullOrBlank() else ref.isNullOrBlank()
                if (satisfied) {
                    emptyList()
                } else {
                    listOf(AssertionFailure(location, if (expected) "Should use \$ref" else "Should not use \$ref"))
                }
            } else if (ref.isNullOrBlank()) {
                listOf(AssertionFailure(location, "Should use \$ref"))
            } else if (toRegex(expected).containsMatchIn(ref)) {
                emptyList()
            } else {
                listOf(AssertionFailure(location, "\$ref should match $expected"))
            }
        }
        "enum" -> if (actual == null || isObjectNode(actual)) {
            emptyList()
        } else {
            val allowed = asList(expected)
            asValueList(actual).filter { it !in allowed }
                .map { AssertionFailure(location, "\"$it\" should be one of the predefined values") }
        }
        "const" -> if (actual == null) {
            emptyList()
        } else {
            // Compares each value after toValue conversion with the configured value using plain
            // equality, one failure per differing value.
            asValueList(actual).filter { it != expected }
                .map { AssertionFailure(location, "$it should be equal $expected") }
        }
        "requireAny" -> {
            val names = asList(expected)
            // For a string actual, containsValue checks for a substring, so names ["desc"] are
            // satisfied by the text "description".
            if (names.any { containsValue(actual, it) }) {
                emptyList()
            } else {
                listOf(AssertionFailure(location, "At least one of ${names.joinToString(", ")} is required"))
            }
        }
        "mutuallyExclusive" -> {
            val present = asList(expected).filter { containsValue(actual, it) }
            // The failure lists only the names actually present; at most one present passes.
            if (present.size <= 1) {
                emptyList()
            } else {
                listOf(AssertionFailure(location, "${present.joinToString(", ")} are mutually exclusive"))
            }
        }
        "mutuallyRequired" -> {
            val names = asList(expected)
            val present = names.filter { containsValue(actual, it) }
            // Passes when none or all of the names are present. For example, names [a, b] with
            // only a present fails, and the message lists both names.
            if (present.isNotEmpty() && present.size != names.size) {
                listOf(AssertionFailure(location, "${names.joinToString(", ")} are mutually required"))
            } else {
                emptyList()
            }
        }
        "nonEmpty" -> {
            // A non-boolean expected value means true. Empty covers null, "" and an empty list, so
            // an empty JSON object, which stays a JsonNode, does not count as empty.
            val shouldBeNonEmpty = expected as? Boolean ?: true
            val empty = actual == null || actual == "" || (actual is List<*> && actual.isEmpty())
            if (if (shouldBeNonEmpty) !empty else empty) {
                emptyList()
            } else {
                listOf(AssertionFailure(location, if (shouldBeNonEmpty) "Should not be empty" else "Should be empty"))
            }
        }
        "defined" -> {
            val shouldBeDefined = expected as? Boolean ?: true
            // null here covers both an absent field and an explicit JSON null.
            if (if (shouldBeDefined) actual != null else actual == null) {
                emptyList()
            } else {
                listOf(AssertionFailure(location, if (shouldBeDefined) "Should be defined" else "Should be not defined"))
            }
        }
        else -> error("Unsupported assertion '$name'.")
    }

    private fun groupByPointer(failures: List<AssertionFailure>): List<List<AssertionFailure>> =
        failures.groupBy { it.location?.pointer ?: "#" }.values.toList()

    private fun formatFailures(failures: List<AssertionFailure>): String {
        val messages = failures.mapNotNull { it.message }
        // A single message is inlined into the sentence, while several become bullet lines
        // starting on a new line.
        if (messages.size <= 1) return messages.firstOrNull() ?: ""
        return "\n- " + messages.joinToString("\n- ")
    }

    private fun formatSuggestions(suggestions: List<String>): String = when (suggestions.size) {
        0 -> ""
        1 -> "\n\nDid you mean: ${suggestions.single()} ?"
        else -> "\n\nDid you mean:\n  - " + suggestions.joinToString("\n  - ")
    }

    private fun describeTarget(target: RuleTarget): String =
        if (target.property.isEmpty()) target.type else "${target.type} ${target.property.joinToString(", ")}"

    // Replaces {{name}} placeholders; unknown names become empty.
    private fun renderMessage(template: String, values: Map<String, String>): String =
        Regex("\\{\\{(\\w+)}}").replace(template) { match -> values[match.groupValues[1]] ?: "" }

    /**
     * Falls back to the whole path when it has no file name component, such as a root path.
     */
    private fun fileName(path: String): String = Path.of(path).fileName?.toString() ?: path

    private fun problemKey(problem: LintProblem): String {
        // A problem without a location keys only on rule, severity and message.
        val location = problem.location.firstOrNull()?.let {
            "${it.source.absoluteRef}|${it.pointer}|${it.reportOnKey}"
        } ?: ""
        return "${problem.ruleId}|${problem.severity}|${problem.message}|$location"
    }

    private fun buildRuleIndex(context: LintContext, nodeTypes: Map<String, NodeTypeDefinition>): RuleEvaluationIndex {
        // The walk starts at the root with pointer "#", no key, parent or ancestors, an empty
        // visited set and the source's absolute reference as the current file.
        val root = requireNotNull(context.rawTree) { "Configurable rules require raw OpenAPI node tree." }
        val allNodes = mutableListOf<SpecNode>()
        val nodesByType = LinkedHashMap<String, MutableList<SpecNode>>()
        visit(
            nodeTypes, context, allNodes, nodesByType, rootType(root), root,
            SourceLocation(context.sourcePath, "#"), null, null, emptyList(), emptySet(),
            context.documents.absoluteRef(context.sourcePath),
        )
        return RuleEvaluationIndex(allNodes, nodesByType)
    }

    private fun rootType(root: JsonNode): String {
        // An object with any OpenAPI or Swagger top-level marker is a Root. Other objects are
        // PathItems if they have an operation or path-item key; everything else, including
        // non-objects, is a Schema.
        if (root.isObject && listOf("openapi", "swagger", "paths", "info").any { root.has(it) }) {
            return "Root"
        }
        if (root.isObject) {
            return if (root.fieldNames().asSequence().any { it in PATH_ITEM_KEYS }) "PathItem" else "Schema"
        }
        return "Schema"
    }

    private fun childTypeOf(propertyType: PropertyType?, json: JsonNode): String? = when (propertyType) {
        null -> null
        is NamedType -> propertyType.typeName
        // A boolean value under a schema-or-boolean property becomes a BooleanLiteral node instead
        // of a Schema.
        SchemaOrBooleanType -> if (json.isBoolean) "BooleanLiteral" else "Schema"
    }

    /**
     * For "other.yaml#/components/schemas/Pet", the file is resolved against the current file's
     * directory and the pointer becomes "#/components/schemas/Pet". "#/a" stays in the current
     * file, and a ref with no fragment points at the document root.
     */
    private fun resolveRef(currentFile: String, ref: String, context: LintContext): ResolvedRef? {
        val filePart = ref.substringBefore("#")
        val pointerPart = ref.substringAfter("#", "")
        val file = if (filePart.isBlank()) {
            context.documents.absoluteRef(currentFile)
        } else {
            Path.of(currentFile).toAbsolutePath().normalize().parent.resolve(filePart).normalize().toString()
        }
        val pointer = if (pointerPart.isBlank()) "#/" else "#/" + pointerPart.removePrefix("/")
        // Returns null when the file cannot be loaded or the pointer does not resolve, and visit
        // then walks the unresolved $ref object itself.
        val document = context.documents.load(file) ?: return null
        val resolved = JsonPointers.resolve(document, pointer) ?: return null
        return ResolvedRef(file, pointer, resolved)
    }

    private fun keysOf(node: SpecNode): List<String> =
        if (node.json.isObject) {
            node.json.fieldNames().asSequence().toList()
        } else {
            node.key?.let { listOf(it) } ?: emptyList()
        }

    // Accepts plain patterns and JavaScript-style /pattern/flags literals.
    private fun toRegex(source: Any?): Regex {
        val text = source?.toString() ?: ""
        // "/^get/i" becomes the pattern ^get with IGNORE_CASE. The flags g, u and y are accepted
        // but have no effect, and text without slashes is used as the pattern unchanged.
        val literal = Regex("^/(.*)/([gimsuy]*)$").matchEntire(text) ?: return Regex(text)
        val options = buildSet {
            if (literal.groupValues[2].contains("i")) add(RegexOption.IGNORE_CASE)
            if (literal.groupValues[2].contains("m")) add(RegexOption.MULTILINE)
            if (literal.groupValues[2].contains("s")) add(RegexOption.DOT_MATCHES_ALL)
        }
        return Regex(literal.groupValues[1], options)
    }

    /**
     * A single value becomes a one-element list, and null elements inside a list are dropped.
     */
    private fun parseProperties(value: Any?): List<String> = when (value) {
        null -> emptyList()
        is List<*> -> value.mapNotNull { it?.toString() }
        else -> listOf(value.toString())
    }

    private fun parseStringList(value: Any?): List<String> = when (value) {
        null -> emptyList()
        is List<*> -> value.mapNotNull { it?.toString() }
        else -> listOf(value.toString())
    }

    /**
     * null becomes an empty list here, whereas asValueList wraps null as [null].
     */
    private fun asList(value: Any?): List<Any?> = when (value) {
        is List<*> -> value
        is JsonNode -> if (value.isArray) value.map { toValue(it) } else listOf(toValue(value))
        else -> if (value == null) emptyList() else listOf(value)
    }

    private fun asValueList(value: Any?): List<Any?> = when (value) {
        is List<*> -> value
        is JsonNode -> if (value.isArray) value.map { toValue(it) } else listOf(toValue(value))
        else -> listOf(value)
    }

    private fun toValue(json: JsonNode?): Any? {
        if (json == null) return null
        if (json.isNull) return null
        // Objects and any node kind not listed below remain JsonNode values.
        return when {
            json.isTextual -> json.asText()
            json.isBoolean -> json.asBoolean()
            json.isInt -> json.intValue()
            json.isLong -> json.longValue()
            json.isFloat || json.isDouble || json.isBigDecimal -> json.decimalValue()
            json.isArray -> json.map { toValue(it) }
            else -> json
        }
    }

    /**
     * Fractions are truncated, so 3.9 becomes 3. A non-numeric string throws
     * NumberFormatException.
     */
    private fun toInt(value: Any?): Int = when (value) {
        is Int -> value
        is Long -> value.toInt()
        is Double -> value.toInt()
        is Float -> value.toInt()
        is String -> value.toInt()
        else -> error("Expected numeric assertion value, got $value")
    }

    private fun lengthOf(value: Any?): Int? = when (value) {
        is String -> value.length
        is List<*> -> value.size
        is JsonNode -> if (value.isTextual) value.asText().length else if (value.isArray) value.size() else null
        else -> null
    }

    private fun isObjectNode(value: Any?): Boolean = value is JsonNode && value.isObject

    /**
     * Strings and textual JSON use substring matching, while collections and arrays use element
     * equality; anything else never contains the value.
     */
    private fun containsValue(container: Any?, value: Any?): Boolean = when (container) {
        is Collection<*> -> container.contains(value)
        is String -> container.contains(value?.toString() ?: "")
        is JsonNode -> when {
            container.isArray -> container.map { toValue(it) }.contains(value)
            container.isTextual -> container.asText().contains(value?.toString() ?: "")
            else -> false
        }
        else -> false
    }

    private fun register(
        allNodes: MutableList<SpecNode>,
        nodesByType: LinkedHashMap<String, MutableList<SpecNode>>,
        node: SpecNode,
    ) {
        // Insertion order is kept in both indexes, so candidates are evaluated in walk order.
        allNodes.add(node)
        nodesByType.getOrPut(node.type) { ArrayList() }.add(node)
    }

    // Walks the document tree, following $ref links once per target to avoid cycles.
    private fun visit(
        nodeTypes: Map<String, NodeTypeDefinition>,
        context: LintContext,
        allNodes: MutableList<SpecNode>,
        nodesByType: LinkedHashMap<String, MutableList<SpecNode>>,
        type: String,
        json: JsonNode,
        location: SourceLocation,
        key: String?,
        parentType: String?,
        parents: List<SpecNode>,
        visitedRefs: Set<String>,
        currentFile: String,
    ) {
        // The node is registered even when its type has no definition; such nodes get no children
        // and can only be reached by 'any' rules.
        val node = SpecNode(type, json, key, parentType, location, parents)
        register(allNodes, nodesByType, node)
        val definition = nodeTypes[type] ?: return

        // The node itself keeps its own JSON and location. Only its children are read from the
        // $ref target and located in the target file.
        var target = json
        var targetLocation = location
        var targetFile = currentFile
        var targetVisited = visitedRefs
        if (json.isObject) {
            val ref = json.get("\$ref")?.takeIf { !it.isNull }?.asText()
            if (ref != null) {
                val resolved = resolveRef(currentFile, ref, context)
                val refKey = resolved?.let { "${it.file}#${it.pointer}" }
                // The visited set grows only along the current path, so a component is walked
                // again for each distinct referencing path, while a cycle stops at the first
                // repeated ref.
                if (resolved != null && refKey != null && refKey !in visitedRefs) {
                    target = resolved.node
                    targetLocation = SourceLocation(resolved.file, resolved.pointer)
                    targetFile = resolved.file
                    // If the ref was already visited, the children are read from the $ref object
                    // itself instead.
                    targetVisited = visitedRefs + refKey
                }
            }
        }

        when (definition.kind) {
            NodeKind.LIST -> {
                // A non-array value or a list definition without an item type produces no
                // children.
                if (!target.isArray) return
                target.forEachIndexed { index, item ->
                    val itemType = definition.items ?: return@forEachIndexed
                    visit(
                        nodeTypes, context, allNodes, nodesByType, itemType, item, targetLocation.child(index),
                        index.toString(), type, parents + node, targetVisited, targetFile,
                    )
                }
            }
            NodeKind.MAP -> {
                if (!target.isObject) return
                for ((childKey, value) in target.properties()) {
                    val valueType = definition.values ?: continue
                    visit(
                        nodeTypes, context, allNodes, nodesByType, valueType, value, targetLocation.child(childKey),
                        childKey, type, parents + node, targetVisited, targetFile,
                    )
                }
            }
            NodeKind.PATHS -> {
                if (!target.isObject) return
                for ((childKey, value) in target.properties()) {
                    // Only keys starting with "/" become PathItem nodes, so extension keys
                    // directly under paths are not walked.
                    if (childKey.startsWith("/")) {
                        visit(
                            nodeTypes, context, allNodes, nodesByType, "PathItem", value, targetLocation.child(childKey),
                            childKey, type, parents + node, targetVisited, targetFile,
                        )
                    }
                }
            }
            NodeKind.OBJECT, NodeKind.SCHEMA_OR_BOOLEAN -> {
                // Children follow the order of the type definition's properties; absent fields and
                // properties without a resolvable child type are skipped.
                for ((propertyName, propertyType) in definition.properties) {
                    val child = target.get(propertyName) ?: continue
                    val childType = childTypeOf(propertyType, child) ?: continue
                    visit(
                        nodeTypes, context, allNodes, nodesByType, childType, child, targetLocation.child(propertyName),
                        propertyName, type, parents + node, targetVisited, targetFile,
                    )
                }
                if (target.isObject) {
                    for ((childKey, value) in target.properties()) {
                        // Extension fields become SpecExtension nodes only for object and schema
                        // kinds, not for lists, maps or paths.
                        if (childKey.startsWith("x-")) {
                            visit(
                                nodeTypes, context, allNodes, nodesByType, "SpecExtension", value,
                                targetLocation.child(childKey), childKey, type, parents + node, targetVisited, targetFile,
                            )
                        }
                    }
                }
            }
        }
    }
}
