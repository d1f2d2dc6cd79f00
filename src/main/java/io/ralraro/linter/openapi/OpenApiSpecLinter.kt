/*
 * Lints OpenAPI descriptions supplied as a file path, raw text or an already-built OpenAPI object.
 * Each entry point turns its input into an OpenApiDocument, and any parse failure becomes a
 * one-error result. lintParsedDocument then applies the JavaScript plugins, reports unresolved-ref
 * parser messages and walks the AST once with every enabled visitor rule. Rules that are not
 * visitors are evaluated after the walk. All of these steps share one LintContext, whose
 * ProblemCollator gathers the problems before the ignore settings are applied and the totals are
 * counted. A metadata visitor sorted ahead of every rule fills the source-order indexes in the
 * shared services and reports $ref values that resolve to nothing.
 */
package io.ralraro.linter.openapi

import io.ralraro.linter.config.ResolvedLintConfig
import io.ralraro.linter.engine.LintContext
import io.ralraro.linter.engine.ProblemCollator
import io.ralraro.linter.engine.Rule
import io.ralraro.linter.engine.SpecLinter
import io.ralraro.linter.engine.SpecTypeDetector
import io.ralraro.linter.model.LintProblem
import io.ralraro.linter.model.LintResult
import io.ralraro.linter.model.LintSeverity
import io.ralraro.linter.model.LintTotals
import io.ralraro.linter.model.RuleConfig
import io.ralraro.linter.model.SourceLocation
import io.ralraro.linter.model.SpecType
import io.ralraro.linter.rule.severity
import io.swagger.v3.core.util.Yaml
import io.swagger.v3.oas.models.OpenAPI
import java.nio.file.Files
import java.nio.file.Path

/**
 * Holds no mutable state; every lint call builds its own services, context and collator.
 */
internal class OpenApiSpecLinter : SpecLinter {
    override val specType: SpecType = SpecType.OPENAPI
    /**
     * While this is true, runPlugins always hands the document to the plugin runner.
     */
    override val supportsJavaScriptPlugins: Boolean = true

    override fun canLintFile(targetPath: String): Boolean {
        val path = Path.of(targetPath)
        // A missing path answers false instead of throwing from the reader.
        if (!Files.exists(path)) {
            return false
        }

        // Only the first lines are needed to detect the description type.
        val headerSnippet = Files.newBufferedReader(path).useLines { lines ->
            lines.take(64).joinToString("\n")
        }
        // canLintText ignores the path, so detection depends only on the first 64 lines read.
        return canLintText(headerSnippet, path.toAbsolutePath().toString())
    }

    override fun canLintText(source: String, sourcePath: String): Boolean {
        return SpecTypeDetector.isOpenApiDescription(source)
    }

    override fun canLintDocument(document: Any): Boolean {
        return document is OpenAPI
    }

    override fun lintFile(target: String, config: ResolvedLintConfig): LintResult {
        // The resolved path is what gets parsed, but the alias is looked up from the unresolved
        // target so alias-specific rule settings still match.
        val resolvedSource = config.resolveTarget(target)
        return runCatching { OpenApiParser.parseFile(resolvedSource) }
            .fold(
                onSuccess = { document ->
                    lintParsedDocument(document, config, config.aliasNameFor(target))
                },
                onFailure = { throwable ->
                    errorResult(resolvedSource, throwable.message ?: "Unable to parse OpenAPI document.")
                }
            )
    }

    override fun lintText(source: String, sourcePath: String, config: ResolvedLintConfig): LintResult {
        // Text input never carries an alias, so only rule settings without an alias apply.
        return runCatching { OpenApiParser.parseText(source, sourcePath) }
            .fold(
                onSuccess = { document -> lintParsedDocument(document, config, null) },
                onFailure = { throwable -> errorResult(sourcePath, throwable.message ?: "Unable to parse OpenAPI document.") }
            )
    }

    override fun lintDocument(document: Any, config: ResolvedLintConfig): LintResult {
        // A non-OpenAPI argument throws instead of returning an error result.
        val specDocument = document as? OpenAPI
            ?: throw IllegalArgumentException("OpenAPI support expects an OpenAPI instance.")
        val source = "inline-openapi.yaml"
        // The object is serialised to YAML so that version detection and both raw trees work from
        // text, the same as for parsed input.
        val text = Yaml.pretty(specDocument)
        // Only version detection is wrapped, so an unsupported version turns into an error result
        // through errorResult; the document has no parser messages to report.
        return runCatching { OpenApiParser.detectVersion(text) }
            .fold(
                onSuccess = { version ->
                    lintParsedDocument(
                        document = OpenApiDocument(
                            openApi = specDocument,
                            version = version,
                            source = source,
                            parseMessages = emptyList(),
                            rawText = text,
                            rawTree = OpenApiRawTree.parseMap(text),
                            rawNode = OpenApiRawTree.parseNode(text)
                        ),
                        config = config,
                        alias = null
                    )
                },
                onFailure = { throwable ->
                    errorResult(source, throwable.message ?: "Unable to parse OpenAPI document.")
                }
            )
    }

    private fun lintParsedDocument(
        document: OpenApiDocument,
        config: ResolvedLintConfig,
        alias: String?
    ): LintResult {
        // Plugins may return a changed document, and every later step uses effectiveDocument
        // instead of the input.
        val pluginRunResult = runPlugins(document, config, alias)
        val effectiveDocument = pluginRunResult.document

        val view = OpenApiViewAdapter(effectiveDocument)
        val services = OpenApiLintServices(effectiveDocument)
        val lintContext = LintContext(
            config = config,
            openApi = view,
            openApiServices = services,
            alias = alias,
            problemCollator = ProblemCollator()
        )

        // Parser messages are collated before the walk, so the metadata visitor's duplicate check
        // sees them and does not report the same $ref location twice.
        reportParseMessages(effectiveDocument, lintContext, config, alias)
        pluginRunResult.problems.forEach(lintContext.problemCollator::collate)
        runRules(
            rules = OpenApiBuiltInRules.forVersion(effectiveDocument.version),
            context = lintContext,
            config = config,
            document = effectiveDocument,
            alias = alias
        )

        // ignoreProblem may mark problems as ignored, and an ignored problem counts only toward
        // ignored whatever its severity; for example two errors, one of them ignored, plus one
        // warning give errors 1, warnings 1, ignored 1.
        val problems = lintContext.problemCollator.problems().map { problem -> config.ignoreProblem(problem) }
        return LintResult(
            problems = problems,
            totals = LintTotals(
                errors = problems.count { it.severity == LintSeverity.error && !it.ignored },
                warnings = problems.count { it.severity == LintSeverity.warn && !it.ignored },
                ignored = problems.count { it.ignored }
            )
        )
    }

    private fun runRules(
        rules: List<Rule>,
        context: LintContext,
        config: ResolvedLintConfig,
        document: OpenApiDocument,
        alias: String?
    ) {
        val visitors = mutableListOf<PrioritizedOpenApiAstVisitor>()
        val deferredRules = mutableListOf<Pair<Rule, RuleConfig>>()
        // registrationOrder breaks ties between equal enter priorities, so rules keep their list
        // order.
        var registrationOrder = 0

        // A built-in rule is skipped when an enabled plugin rule has the same id for this version
        // and alias.
        val pluginRuleIds = config.enabledOpenApiPluginRuleIds(document.version, alias)

        val parseProblemConfig = config.ruleConfig(PARSE_PROBLEM_RULE_ID, document.version, alias)
        // The metadata visitor takes registrationOrder 0 and the lowest enter priority, so it
        // sorts ahead of every rule visitor; it is added even when no-unresolved-refs is off.
        visitors += PrioritizedOpenApiAstVisitor(
            enterPriority = Int.MIN_VALUE,
            leavePriority = Int.MAX_VALUE,
            registrationOrder = registrationOrder++,
            visitor = MetadataCollectionVisitor(
                services = context.openApiServices,
                lintContext = context,
                config = parseProblemConfig
            )
        )

        rules.forEach { rule ->
            if (rule.id in pluginRuleIds) {
                return@forEach
            }

            val ruleConfig = config.ruleConfig(rule.id, document.version, alias)
            // Rules set to off create no visitor and are never evaluated.
            if (ruleConfig.severity() == LintSeverity.off) {
                return@forEach
            }

            if (rule is OpenApiAstRule) {
                visitors += PrioritizedOpenApiAstVisitor(
                    enterPriority = rule.visitorPriority,
                    leavePriority = rule.leavePriority,
                    registrationOrder = registrationOrder++,
                    visitor = rule.visitor(context, ruleConfig)
                )
            } else {
                // Non-AST rules run only after the walk, so they see the order indexes the
                // metadata visitor has filled.
                deferredRules += rule to ruleConfig
            }
        }

        if (visitors.isNotEmpty()) {
            val walker = OpenApiAstWalker(document)
            walker.walk(
                CompositeOpenApiAstVisitor(
                    visitors.sortedWith(compareBy(PrioritizedOpenApiAstVisitor::enterPriority, PrioritizedOpenApiAstVisitor::registrationOrder))
                )
            )
        }

        deferredRules.forEach { (rule, ruleConfig) ->
            rule.evaluate(context, ruleConfig)
        }
    }

    private fun runPlugins(
        document: OpenApiDocument,
        config: ResolvedLintConfig,
        alias: String?
    ): OpenApiPluginRunResult {
        if (!supportsJavaScriptPlugins) {
            // With plugins unsupported the document passes through unchanged with no plugin
            // problems.
            return OpenApiPluginRunResult(document, emptyList())
        }
        return OpenApiJavaScriptPluginRunner.applyOpenApiPlugins(document, config, alias)
    }

    private fun reportParseMessages(
        document: OpenApiDocument,
        context: LintContext,
        config: ResolvedLintConfig,
        alias: String?
    ) {
        val ruleConfig = config.ruleConfig(PARSE_PROBLEM_RULE_ID, document.version, alias)
        // Off suppresses every parser message, because only unresolved-ref messages are reported
        // here.
        if (ruleConfig.severity() == LintSeverity.off) {
            return
        }

        // Parser messages that do not describe an unresolved ref are dropped.
        document.parseMessages.forEach { message ->
            if (!isUnresolvedRefMessage(message)) {
                return@forEach
            }
            context.problemCollator.collate(
                ruleId = PARSE_PROBLEM_RULE_ID,
                severity = ruleConfig.severity(),
                message = toReportedMessage(message),
                location = SourceLocation(
                    source = document.source,
                    pointer = sourcePointerFor(document, message)
                )
            )
        }
    }

    private fun isUnresolvedRefMessage(message: String): Boolean {
        // Accepts load failures, plus missing attribute paths that point into a schema reference
        // or a $ref.
        return message.contains("Unable to load ") ||
            (message.startsWith("attribute ") && message.contains(".schema.#/")) ||
            (message.startsWith("attribute ") && message.contains(".\$ref"))
    }

    private fun sourcePointerFor(document: OpenApiDocument, message: String): String {
        // For load failures the ref text is pulled out, e.g. "Unable to load RELATIVE ref:
        // ./a.yaml path: /x" gives ./a.yaml, and its pointer comes from findRefPointer; no match
        // or no pointer falls back to "#".
        if (message.startsWith("Unable to load ")) {
            val refName = Regex("""Unable to load [A-Z]+ ref: ([^ ]+) path:""")
                .find(message)
                ?.groupValues
                ?.get(1)
            return refName?.let { OpenApiLintServices(document).findRefPointer(it) } ?: "#"
        }

        val attributePath = Regex("""^attribute (.+?) is missing$""")
            .matchEntire(message)
            ?.groupValues
            ?.get(1)
            ?: return "#"

        // Attribute paths outside a schema cannot be placed and point at the root.
        if (!attributePath.contains(".schema")) {
            return "#"
        }

        // For example "paths.'/pets'(get).responses.'200'.schema.#/x" is cut to
        // "paths.'/pets'(get).responses.'200'.schema", which gives
        // "#/paths/~1pets/get/responses/200/schema".
        return toJsonPointer(attributePath.substringBefore(".#/").substringBefore(".\$ref"))
    }

    private fun toReportedMessage(message: String): String {
        // Attribute messages get a fixed text, while load failures keep the parser wording.
        return if (message.startsWith("attribute ")) "Can't resolve \$ref" else message
    }

    // Converts a parser attribute path (dotted, quoted, parenthesised and indexed segments) into a JSON pointer.
    private fun toJsonPointer(path: String): String {
        val tokens = mutableListOf<String>()
        var index = 0
        while (index < path.length) {
            when (path[index]) {
                '.' -> index++
                '\'' -> {
                    val closingIndex = path.indexOf('\'', startIndex = index + 1)
                    if (closingIndex == -1) {
                        // A quote, parenthesis or bracket with no closing mark ends parsing, and
                        // the tokens read so far are kept.
                        break
                    }
                    tokens += path.substring(index + 1, closingIndex)
                    index = closingIndex + 1
                }
                '(' -> {
                    val closingIndex = path.indexOf(')', startIndex = index + 1)
                    if (closingIndex == -1) {
                        break
                    }
                    tokens += path.substring(index + 1, closingIndex)
                    index = closingIndex + 1
                }
                '[' -> {
                    val closingIndex = path.indexOf(']', startIndex = index + 1)
                    if (closingIndex == -1) {
                        break
                    }
                    // Bracket contents that are not integers add no token.
                    path.substring(index + 1, closingIndex).toIntOrNull()?.let { arrayIndex -> tokens += arrayIndex.toString() }
                    index = closingIndex + 1
                }
                else -> {
                    val start = index
                    // A bare segment stops only at '.', '(' or '['.
                    while (index < path.length && path[index] != '.' && path[index] != '(' && path[index] != '[') {
                        index++
                    }
                    tokens += path.substring(start, index)
                }
            }
        }

        return "#/${tokens.joinToString(separator = "/") { escapeJsonPointerToken(it) }}"
    }

    private fun escapeJsonPointerToken(token: String): String {
        // "~" is escaped first so that the "~1" produced for "/" is not escaped again; for example
        // "a/b~c" becomes "a~1b~0c".
        return token.replace("~", "~0").replace("/", "~1")
    }

    /**
     * Parse failures bypass ignoreProblem, so the single error can never be counted as ignored.
     */
    private fun errorResult(sourcePath: String, message: String): LintResult {
        return LintResult(
            problems = listOf(
                LintProblem(
                    ruleId = if (message.startsWith("Unsupported OpenAPI version:")) {
                        UNRECOGNISED_SPEC_VERSION_RULE_ID
                    } else {
                        PARSE_PROBLEM_RULE_ID
                    },
                    severity = LintSeverity.error,
                    message = message,
                    location = listOf(SourceLocation(source = sourcePath, pointer = "#/"))
                )
            ),
            totals = LintTotals(errors = 1, warnings = 0, ignored = 0)
        )
    }

    // Records source visit order and pointer order, and reports $ref values that do not resolve.
    private class MetadataCollectionVisitor(
        private val services: OpenApiLintServices,
        private val lintContext: LintContext,
        private val config: RuleConfig
    ) : OpenApiAstVisitor {
        /**
         * Numbers each distinct source in the order it is first visited.
         */
        private var nextSourceIndex = 0
        /**
         * Advances once for each node visited in the main source.
         */
        private var pointerIndex = 0
        /**
         * Keys combine the source and the ref text, so a repeated $ref string in one source is
         * checked only once.
         */
        private val seenRefKeys = mutableSetOf<String>()

        override fun enter(context: OpenApiAstVisitContext) {
            val normalizedSourceRef = services.document.sourceTreeCache.normalize(context.location.source.absoluteRef)
            // putIfAbsent returns null only for a new source, so the index grows only then;
            // visiting main, a.yaml, main gives main 0 and a.yaml 1.
            if (services.sourceVisitOrderIndex.putIfAbsent(normalizedSourceRef, nextSourceIndex) == null) {
                nextSourceIndex += 1
            }

            if (normalizedSourceRef == services.document.sourceTreeCache.normalize(services.document.source)) {
                // A pointer that normalises to null ends enter early, which also skips the $ref
                // check for that node.
                val normalizedPointer = SourceLocation.normalizePointer(context.location.pointer) ?: return
                // Each prefix keeps the index of the first node found under it; a node at
                // #/paths/~1pets with index 5 sets #/paths and #/paths/~1pets to 5 only if they
                // are absent.
                pointerPrefixes(normalizedPointer).forEach { prefix ->
                    services.sourceOrderIndex.putIfAbsent(prefix, pointerIndex)
                }
                pointerIndex += 1
            }

            // Only object nodes with a textual $ref are checked; any other $ref value is ignored.
            if (!context.node.isObject) {
                return
            }

            val refNode = context.node.get("\$ref")
            if (refNode == null || !refNode.isTextual) {
                return
            }

            val reference = refNode.asText()
            val sourceRef = context.location.source.absoluteRef
            val refKey = "$sourceRef::$reference"
            if (!seenRefKeys.add(refKey)) {
                return
            }

            val resolvedTarget = OpenApiRefSupport.resolveRefTarget(
                document = services.document,
                sourcePath = sourceRef,
                refValue = reference
            )
            val resolvedNode = resolvedTarget?.let { target ->
                OpenApiRawTree.nodeAtPointer(target.root, target.pointer)
            }
            // A report is made only when the target is missing and no no-unresolved-refs problem
            // already exists at the same source and normalised pointer.
            if (resolvedNode != null || hasUnresolvedProblemAt(context.location)) {
                return
            }

            lintContext.problemCollator.collate(
                ruleId = PARSE_PROBLEM_RULE_ID,
                severity = config.severity(),
                message = "Can't resolve \$ref",
                location = context.location,
                from = context.refSite
            )
        }

        private fun hasUnresolvedProblemAt(location: SourceLocation): Boolean {
            // Scans every collated problem, so the cost grows with the number of problems
            // collected so far.
            return lintContext.problemCollator.problems().any { problem ->
                problem.ruleId == PARSE_PROBLEM_RULE_ID &&
                    problem.location.any { candidate ->
                        candidate.source.absoluteRef == location.source.absoluteRef &&
                            SourceLocation.normalizePointer(candidate.pointer) == SourceLocation.normalizePointer(location.pointer)
                    }
            }
        }

        private fun pointerPrefixes(path: String): List<String> {
            // "#/a/b" gives ["#/a", "#/a/b", "#/"], and "#/" alone gives ["#/"]; a path without
            // the "#/" prefix is split as it is.
            val normalized = path.removePrefix("#/")
            if (normalized.isBlank()) {
                return listOf("#/")
            }

            val tokens = normalized.split('/')
            return buildList {
                for (index in tokens.indices) {
                    add("#/${tokens.take(index + 1).joinToString("/")}")
                }
                add("#/")
            }
        }
    }

    /**
     * These rule ids are shared by parser-message reporting, the metadata visitor and errorResult.
     */
    private companion object {
        const val PARSE_PROBLEM_RULE_ID: String = "no-unresolved-refs"
        const val UNRECOGNISED_SPEC_VERSION_RULE_ID: String = "unrecognised-spec-version"
    }
}
