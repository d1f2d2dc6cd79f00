/*
 * Reports path segments that look singular. createVisitor reads the ignoreLastPathSegment and
 * exceptions options and builds a PathSegmentChecker. For each visited path item, the checker
 * splits the path, skips template segments and exceptions, and asks the rule's isSingularSegment
 * about the rest. Each singular segment gives one report at the path item's location.
 */
package io.ralraro.linter.internal.rules

import io.ralraro.linter.internal.core.LintContext
import io.ralraro.linter.internal.core.RuleScope
import io.ralraro.linter.internal.core.RuleTarget
import io.ralraro.linter.internal.core.StrictnessLevel
import io.ralraro.linter.internal.checks.PathItemRef
import io.ralraro.linter.internal.checks.PathRuleBase
import io.ralraro.linter.internal.checks.ReferenceVisitor
import io.ralraro.linter.internal.model.LintSeverity
import io.ralraro.linter.internal.model.RuleConfig
import io.ralraro.linter.internal.model.RuleMaturityLevel
import io.ralraro.linter.internal.model.SourceLocation

class PathSegmentPluralRule : PathRuleBase {
    override val ruleId: String = "path-segment-plural"
    override val maturity: RuleMaturityLevel = RuleMaturityLevel.gold
    override val scope: RuleScope = RuleScope.OPERATIONS
    override val target: RuleTarget = RuleTarget.R

    override val upperThreshold: Int = 100
    override val lowerThreshold: Int = -100

    private val irregularPlurals = setOf(
        "men", "women", "children", "people", "teeth", "feet", "geese", "mice"
    )

    override fun defaultConfig(level: StrictnessLevel): RuleConfig {
        return when (level) {
            // The rule stays off up to RECOMMENDED, warns at STRICT and errors at COMPLETE.
            StrictnessLevel.STARTER, StrictnessLevel.LENIENT, StrictnessLevel.RECOMMENDED -> RuleConfig.SeverityOnly(LintSeverity.off)
            StrictnessLevel.STRICT -> RuleConfig.SeverityOnly(LintSeverity.warn)
            StrictnessLevel.COMPLETE -> RuleConfig.SeverityOnly(LintSeverity.error)
        }
    }

    override fun createVisitor(context: LintContext, config: RuleConfig): ReferenceVisitor {
        val options = (config as? RuleConfig.Detailed)?.options ?: emptyMap()
        // Only a boolean true turns this on; a string "true" leaves the last segment checked.
        val ignoreLastPathSegment = options["ignoreLastPathSegment"] == true
        // A value that is not a list gives no exceptions. List items are turned into strings and
        // nulls are dropped.
        val exceptions = (options["exceptions"] as? List<*>)?.mapNotNull { it?.toString() } ?: emptyList()
        return PathSegmentChecker(ignoreLastPathSegment, exceptions, this, context, config)
    }

    // A segment counts as singular when it is longer than one character, is no known irregular plural,
    // does not end in "s" and contains at least one letter.
    private fun isSingularSegment(segment: String): Boolean {
        // For example, "user" and "v2" both reach the letter test and count as singular. "a" is too
        // short, "ids" ends in s and "123" has no letter, so none of those three is singular.
        return when {
            segment.length <= 1 -> false
            segment.lowercase() in irregularPlurals -> false
            segment.endsWith("s") -> false
            segment.any { it.isLetter() } -> true
            else -> false
        }
    }

    class PathSegmentChecker(
        private val ignoreLastPathSegment: Boolean,
        private val exceptions: List<String>,
        private val rule: PathSegmentPluralRule,
        private val context: LintContext,
        private val config: RuleConfig
    ) : ReferenceVisitor() {
        override fun visitPathItem(reference: PathItemRef) {
            // Leading, trailing or doubled slashes give empty pieces, and those are dropped. So
            // "/users/{id}/order" yields users, {id} and order, and with ignoreLastPathSegment the
            // segment order is not checked.
            val segments = reference.path.split("/").filter { it.isNotEmpty() }
            val checked = if (ignoreLastPathSegment) segments.dropLast(1) else segments

            checked
                .filter { checkSegment(it) }
                .forEach {
                    report(
                        context,
                        rule.ruleId,
                        config,
                        "Path segment '$it' must be plural",
                        SourceLocation(reference.location.source, reference.location.pointer)
                    )
                }
        }

        private fun checkSegment(segment: String): Boolean {
            // A template segment such as {id} is never reported. A segment like {id}.json does not
            // end in a brace, so it is still checked.
            if (segment.startsWith("{") && segment.endsWith("}")) return false
            // An exception must match the whole segment, ignoring case.
            if (exceptions.any { it.equals(segment, ignoreCase = true) }) return false

            return rule.isSingularSegment(segment)
        }
    }
}
