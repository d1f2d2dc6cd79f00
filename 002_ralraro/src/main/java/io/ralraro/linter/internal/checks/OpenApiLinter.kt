/*
 * Lints OpenAPI documents given as a file path, raw text, named content or an in-memory OpenAPI
 * object, and turns each into a LintResult. A parse failure does not throw; it becomes a result
 * with a single error problem. A successful parse goes through buildResult. There, LintRunner's
 * problems, configurable custom rules and registered rules all report into one ProblemCollector
 * held by a RuleRunContext. Path-based rules run as visitors in one sorted traversal, together
 * with PointerIndexer, which fills the ReferenceIndex order maps. Every other rule runs after that
 * traversal, and the collected problems are enriched and overridden before totals and maturity are
 * computed.
 */
package io.ralraro.linter.internal.checks

import io.ralraro.linter.internal.spec.rules.ConfigurableRuleLinter
import io.ralraro.linter.internal.model.LintConfig
import io.ralraro.linter.internal.core.ContentDetector
import io.ralraro.linter.internal.core.MaturityAssessor
import io.ralraro.linter.internal.core.ProblemCollector
import io.ralraro.linter.internal.core.Rule
import io.ralraro.linter.internal.core.RuleRunContext
import io.ralraro.linter.internal.core.SpecLinter
import io.ralraro.linter.internal.model.LintProblem
import io.ralraro.linter.internal.model.LintResult
import io.ralraro.linter.internal.model.LintSeverity
import io.ralraro.linter.internal.model.LintTotals
import io.ralraro.linter.internal.model.RuleConfig
import io.ralraro.linter.internal.model.SourceLocation
import io.ralraro.linter.internal.model.SpecType
import io.swagger.v3.core.util.Yaml
import io.swagger.v3.oas.models.OpenAPI
import java.nio.file.Files
import java.nio.file.Path
import kotlin.comparisons.compareBy

internal class OpenApiLinter : SpecLinter {
    override val specType: SpecType = SpecType.OPENAPI
    override val enabled: Boolean = true

    // Only the head of the file is read to detect the format.
    override fun isOpenApiFile(path: String): Boolean =
        Path.of(path).takeIf { Files.exists(it) }
            ?.let { file ->
                Files.newBufferedReader(file)
                    .useLines { lines -> isOpenApiContent(lines.take(64).joinToString("\n")) }
            } == true

    override fun isOpenApiContent(content: String): Boolean {
        return ContentDetector.detectOpenApi(content)
    }

    override fun isOpenApiInstance(obj: Any): Boolean = obj is OpenAPI

    /**
     * The content is resolved through the config before parsing, and a failure is reported against
     * that resolved source with a default message when the exception has none.
     */
    override fun lintContent(content: String, config: LintConfig): LintResult {
        val source = config.resolveSource(content)
        return runCatching { OpenApiParser.parse(source) }
            .fold(
                onSuccess = { document -> buildResult(document, config) },
                onFailure = { error -> parseFailureResult(source, error.message ?: "Unable to parse OpenAPI document.") }
            )
    }

    /**
     * Unlike lintContent, the text is parsed as given, and any failure is located at fileName.
     */
    override fun lintNamedContent(content: String, fileName: String, config: LintConfig): LintResult =
        runCatching { OpenApiParser.parseNamed(content, fileName) }
            .fold(
                onSuccess = { document -> buildResult(document, config) },
                onFailure = { error -> parseFailureResult(fileName, error.message ?: "Unable to parse OpenAPI document.") }
            )

    /**
     * A non-OpenAPI argument fails require with an IllegalArgumentException. The object is printed
     * as YAML and reparsed, so the context carries both the original object and a parsed document,
     * under the fixed name inline-openapi.yaml with an empty relative path.
     */
    override fun lintObject(obj: Any, config: LintConfig): LintResult {
        require(obj is OpenAPI) { "OpenAPI support expects an OpenAPI instance." }
        val content = Yaml.pretty(obj)
        // The return inside getOrElse exits lintObject itself, so no context is built when the
        // reparse fails.
        val document =
            runCatching { OpenApiParser.parseYaml(content) }
                .getOrElse { error ->
                    return parseFailureResult("inline-openapi.yaml", error.message ?: "Unable to parse OpenAPI document.")
                }
        val context =
            LintContext(
                original = obj,
                parsed = document,
                absoluteFilePath = "inline-openapi.yaml",
                relativeFilePath = emptyList(),
                normalizedContent = content,
                metadata = DocumentMetadata.from(content),
                metadataV7 = DocumentMetadata.fromV7(content)
            )
        return buildResult(context, config)
    }

    private fun buildResult(context: LintContext, config: LintConfig): LintResult {
        val document = prepareDocument(context, config)
        val metadata = document.context.metadata
        val rules = RuleRegistry.rulesFor(metadata)
        val ignoredRuleIds = IgnoredRules.collect(config, metadata)
        val customRules = config.customRules(metadata)
        val hasEnabledRules =
            rules.any { rule -> rule.ruleId !in ignoredRuleIds && config.isRuleActive(rule.ruleId, metadata) }
        // The empty result is returned only when all four hold: nothing is selected, no registered
        // rule is active, no rule is ignored, and there are no custom rules. Any one of them is
        // enough to run the linting.
        if (
            config.isEmptySelection() &&
            !hasEnabledRules &&
            ignoredRuleIds.isEmpty() &&
            customRules.isEmpty()
        ) {
            return noRulesResult(config)
        }
        val traversal = ReferenceTraversal(document.context)
        val referenceIndex = ReferenceIndex(document.context)
        val runContext = RuleRunContext(config, traversal, referenceIndex, ProblemCollector())
        // Problems enter the collector in a fixed order: LintRunner's problems first, then
        // custom-rule problems, then problems from the registered rules.
        document.problems.forEach(runContext.collector::report)
        ConfigurableRuleLinter.lint(
            context = document.context,
            customRules = customRules
        ).forEach(runContext.collector::report)
        applyRules(rules, runContext, config, document.context)

        // maxAllowed is looked up only for error-severity problems and is null for the rest.
        // Overrides are applied after the rule detail is attached, so they see the enriched
        // problem.
        val resolvedProblems =
            runContext.collector.problems
                .map { problem ->
                    problem.copy(
                        ruleDetail = config.ruleDetail(problem.ruleId, metadata),
                        maxAllowed = if (problem.severity == LintSeverity.error) config.maxAllowed(problem.ruleId, metadata) else null
                    )
                }.map { problem -> config.applyOverrides(problem) }

        // An ignored problem counts only toward ignored, so an ignored error adds 1 to ignored and
        // 0 to errors.
        val totals =
            LintTotals(
                errors = resolvedProblems.count { it.severity == LintSeverity.error && !it.ignored },
                warnings = resolvedProblems.count { it.severity == LintSeverity.warn && !it.ignored },
                ignored = resolvedProblems.count { it.ignored }
            )
        return LintResult(
            problems = resolvedProblems,
            totals = totals,
            maturityAssessment = MaturityAssessor.assess(config, metadata, resolvedProblems)
        )
    }

    private fun applyRules(
        rules: List<Rule>,
        runContext: RuleRunContext,
        config: LintConfig,
        context: LintContext
    ) {
        val visitors = mutableListOf<RuleOrderEntry>()
        val topLevelRules = mutableListOf<Pair<Rule, RuleConfig>>()
        // Numbering starts at 1 because order 0 belongs to the PointerIndexer entry.
        var orderIndex = 1
        val ignoredRuleIds = IgnoredRules.collect(config, context.metadata)
        // With start Int.MIN_VALUE and end Int.MAX_VALUE, the indexer sorts ahead of every path
        // rule unless one also starts at Int.MIN_VALUE.
        visitors += RuleOrderEntry(Int.MIN_VALUE, Int.MAX_VALUE, 0, PointerIndexer(runContext.referenceIndex, runContext))
        rules.forEach { rule ->
            if (rule.ruleId !in ignoredRuleIds && config.isRuleActive(rule.ruleId, context.metadata)) {
                val ruleConfig = config.ruleConfig(rule.ruleId, context.metadata)
                // Only PathRuleBase rules become traversal visitors; every other active rule is
                // kept with its config and applied once after the traversal.
                when (rule) {
                    is PathRuleBase ->
                        visitors +=
                            RuleOrderEntry(
                                startIndex = rule.startIndex,
                                endIndex = rule.endIndex,
                                order = orderIndex++,
                                visitor = rule.visitorFor(runContext, ruleConfig)
                            )

                    else -> topLevelRules += rule to ruleConfig
                }
            }
        }
        if (visitors.isNotEmpty()) {
            // sortedWith is stable, so entries with equal start and end keep their registration
            // order. The traversal finishes before the top-level rules run, so they see the source
            // and pointer indexes already filled.
            RuleOrderSorter(context).traverse(
                SortedRuleVisitor(visitors.sortedWith(compareBy(RuleOrderEntry::startIndex, RuleOrderEntry::endIndex)))
            )
        }
        topLevelRules.forEach { (rule, ruleConfig) ->
            rule.apply(runContext, ruleConfig)
        }
    }

    /** Records the first-seen order of every source and of every pointer prefix in the root document. */
    private class PointerIndexer(
        private val referenceIndex: ReferenceIndex,
        private val runContext: RuleRunContext
    ) : ReferenceVisitor {
        /**
         * Both counters only grow and supply the next index for a newly seen source or
         * root-document event.
         */
        private var sourceIndex = 0
        private var pointerIndex = 0

        override fun visit(event: ReferenceEvent) {
            val source = referenceIndex.context.refs.canonicalize(event.location.source.absoluteRef)
            // putIfAbsent returns null only for a source not yet recorded, so a source seen again
            // keeps its first index and the counter does not advance.
            if (referenceIndex.sourceIndexes.putIfAbsent(source, sourceIndex) == null) {
                sourceIndex += 1
            }
            val rootRef = referenceIndex.context.refs.canonicalize(referenceIndex.context.rootRef)
            // Both sides are canonicalized so that different spellings of the root reference
            // compare equal. Events from other sources get a source index only.
            if (source != rootRef) return
            val normalizedPointer = SourceLocation.normalizePointer(event.location.pointer) ?: return
            normalizedPointer.splitPointerPrefixes().forEach { pointerPrefix ->
                referenceIndex.pointerIndexes.putIfAbsent(pointerPrefix, pointerIndex)
            }
            // The counter advances for each root event with a usable pointer, even if all its
            // prefixes were already recorded. Events whose pointer does not normalize return
            // before this and use no index.
            pointerIndex += 1
        }

        /**
         * For "#/paths/a/get" this yields "#/paths", "#/paths/a", "#/paths/a/get", then "#/". A
         * blank remainder such as "#/" gives no segments and only ["#/"].
         */
        private fun String.splitPointerPrefixes(): List<String> {
            val segments = removePrefix("#/").takeIf { it.isNotBlank() }?.split("/").orEmpty()
            return segments.indices.map { index -> "#/" + segments.take(index + 1).joinToString("/") } + "#/"
        }
    }

    /**
     * When enabled, LintRunner supplies both the context used afterwards and its own problems;
     * otherwise the context passes through with none.
     */
    private fun prepareDocument(context: LintContext, config: LintConfig): LintResultWithProblems =
        if (enabled) {
            LintRunner.lint(context, config)
        } else {
            LintResultWithProblems(context, emptyList())
        }

    /**
     * The rule id is chosen by message prefix, and any other parse failure is filed under
     * no-unresolved-refs. The problem points at the document root, and totals are fixed at one
     * error.
     */
    private fun parseFailureResult(fileName: String, message: String): LintResult =
        LintResult(
            problems =
                listOf(
                    LintProblem(
                        ruleId =
                            if (message.startsWith("Unsupported OpenAPI version:")) {
                                UNRECOGNISED_VERSION_RULE_ID
                            } else {
                                "no-unresolved-refs"
                            },
                        severity = LintSeverity.error,
                        message = message,
                        sourceLocations = listOf(SourceLocation(fileName, "#/"))
                    )
                ),
            totals = LintTotals(errors = 1, warnings = 0, ignored = 0)
        )

    /**
     * The first message lists the selected types joined with commas, so an empty selection leaves
     * that list blank.
     */
    private fun noRulesResult(config: LintConfig): LintResult =
        LintResult(
            problems = emptyList(),
            totals = LintTotals(errors = 0, warnings = 0, ignored = 0),
            messages =
                listOf(
                    "No rules belong to types: ${config.selectedTypes().joinToString(", ")}.",
                    "0 rules selected, so no rules were executed or evaluated."
                )
        )

    private companion object {
        // Rule id used for parse failures whose message begins "Unsupported OpenAPI version:".
        const val UNRECOGNISED_VERSION_RULE_ID = "unrecognised-spec-version"
    }
}
