/*
 * Helpers that turn a rule's config and a location into a problem handed to the context's
 * `problemCollator`. `severity` and `messageOr` read both config shapes. `collateFailure` first
 * maps the location through `openApiServices.resolveLocation`, while
 * `collateFailureWithoutResolution` reports it as given. `collateExampleValidationFailures`
 * resolves per failure and drops repeats by a key built from rule id, normalized location,
 * whitespace-collapsed message and `from`.
 */
package io.ralraro.linter.rule

import io.ralraro.linter.engine.LintContext
import io.ralraro.linter.model.LintProblem
import io.ralraro.linter.model.LintSeverity
import io.ralraro.linter.model.RuleConfig
import io.ralraro.linter.model.SourceLocation
import java.nio.file.Path

internal fun RuleConfig.severity(): LintSeverity =
    when (this) {
        is RuleConfig.SeverityOnly -> severity
        is RuleConfig.Detailed -> severity
    }

/**
 * A detailed message replaces each `{{message}}` with the default, so "Bad: {{message}}" with
 * default "x" gives "Bad: x"; a null message yields the default.
 */
internal fun RuleConfig.messageOr(defaultMessage: String): String =
    when (this) {
        is RuleConfig.SeverityOnly -> defaultMessage
        is RuleConfig.Detailed -> (message ?: defaultMessage).replace("{{message}}", defaultMessage)
    }

internal fun LintContext.collateFailure(
    ruleId: String,
    ruleConfig: RuleConfig,
    defaultMessage: String,
    location: SourceLocation,
    from: SourceLocation? = null,
) {
    problemCollator.collate(
        ruleId = ruleId,
        severity = ruleConfig.severity(),
        message = ruleConfig.messageOr(defaultMessage),
        location = openApiServices.resolveLocation(location),
        from = from,
    )
}

internal fun LintContext.collateFailureWithoutResolution(
    ruleId: String,
    ruleConfig: RuleConfig,
    defaultMessage: String,
    location: SourceLocation,
    from: SourceLocation? = null,
) {
    problemCollator.collate(
        ruleId = ruleId,
        severity = ruleConfig.severity(),
        message = ruleConfig.messageOr(defaultMessage),
        location = location,
        from = from,
    )
}

internal fun LintContext.collateExampleValidationFailures(
    ruleId: String,
    ruleConfig: RuleConfig,
    failures: Iterable<ExampleValidationFailure>,
) {
    // Returns before any problem is built when the rule is off.
    if (ruleConfig.severity() == LintSeverity.off) {
        return
    }

    // Holds keys already reported in this call only, so the first failure per key wins and later
    // equal ones are skipped.
    val seen = linkedSetOf<String>()
    failures.forEach { failure ->
        val reportedLocation = if (failure.resolveLocation) openApiServices.resolveLocation(failure.location) else failure.location
        val problem = LintProblem(
            ruleId = ruleId,
            severity = ruleConfig.severity(),
            message = ruleConfig.messageOr(failure.defaultMessage),
            location = listOf(reportedLocation),
            from = failure.from,
        )
        if (seen.add(problem.key())) {
            problemCollator.collate(problem)
        }
    }
}

/**
 * Two problems share a key when rule id, first location, normalized message and origin all match.
 */
private fun LintProblem.key(): String {
    val locationKey = location.firstOrNull()?.dedupKey().orEmpty()
    val fromKey = from?.dedupKey().orEmpty()
    // Collapses whitespace runs so "Missing  example\n" and "Missing example" give the same key.
    val normalizedMessage = message.trim().replace(Regex("\\s+"), " ")
    return listOf(ruleId, locationKey, normalizedMessage, fromKey).joinToString("|")
}

private fun SourceLocation.dedupKey(): String {
    val normalizedPath =
        runCatching {
            // Makes different spellings of one file compare equal, such as "specs/../api.yaml" and
            // "api.yaml"; if the ref cannot be parsed as a path, the raw ref is kept.
            Path.of(source.absoluteRef).toAbsolutePath().normalize().toString()
        }.getOrElse { source.absoluteRef }
    val normalizedPointer = SourceLocation.normalizePointer(pointer).orEmpty()
    // `reportOnKey` is part of the key, so the same pointer reported on a key and on its value
    // stay distinct.
    return "$normalizedPath#$normalizedPointer#$reportOnKey"
}
