/*
 * Extension functions on LinterConfig list the rule, preprocessor and decorator ids active for one
 * target. Each takes the registry's ids for that target and keeps only the enabled ones. The
 * result is a LinkedHashSet, so the registry's order is kept and repeated ids appear once.
 */
package io.ralraro.linter.internal.ast

import io.ralraro.linter.internal.config.LintTarget
import io.ralraro.linter.internal.config.LinterConfig
import io.ralraro.linter.internal.model.LintSeverity

internal fun LinterConfig.enabledRuleIds(target: LintTarget): Set<String> {
    return registry().openApiRuleIds(target).filterTo(linkedSetOf()) { ruleId ->
        isRuleEnabled(ruleId, target)
    }
}

/**
 * Unlike rules, preprocessors and decorators count as enabled whenever their configured severity
 * is anything other than off.
 */
internal fun LinterConfig.enabledPreprocessorIds(target: LintTarget): Set<String> {
    return registry().openApiPreprocessorIds(target).filterTo(linkedSetOf()) { id ->
        preprocessorSettings(id, target).severity != LintSeverity.off
    }
}

internal fun LinterConfig.enabledDecoratorIds(target: LintTarget): Set<String> {
    return registry().openApiDecoratorIds(target).filterTo(linkedSetOf()) { id ->
        decoratorSettings(id, target).severity != LintSeverity.off
    }
}
