/*
 * Holds a lint setup as extends and types lists plus named RuleConfig maps for rules,
 * preprocessors and decorators, both general and per OAS version. withSkippedRules derives a copy
 * in which the named rules get LintSeverity.off and everything else stays as it was.
 */
package io.ralraro.linter.internal.model

import com.fasterxml.jackson.annotation.JsonIgnore

data class LintConfig(
    val extends: List<String> = emptyList(),
    val types: List<String> = emptyList(),
    val rules: Map<String, RuleConfig> = emptyMap(),
    val preprocessors: Map<String, RuleConfig> = emptyMap(),
    val decorators: Map<String, RuleConfig> = emptyMap(),
    val oas2Rules: Map<String, RuleConfig> = emptyMap(),
    val oas3_0Rules: Map<String, RuleConfig> = emptyMap(),
    val oas3_1Rules: Map<String, RuleConfig> = emptyMap(),
    val oas3_2Rules: Map<String, RuleConfig> = emptyMap(),
    val oas2Preprocessors: Map<String, RuleConfig> = emptyMap(),
    val oas3_0Preprocessors: Map<String, RuleConfig> = emptyMap(),
    val oas3_1Preprocessors: Map<String, RuleConfig> = emptyMap(),
    val oas3_2Preprocessors: Map<String, RuleConfig> = emptyMap(),
    val oas2Decorators: Map<String, RuleConfig> = emptyMap(),
    val oas3_0Decorators: Map<String, RuleConfig> = emptyMap(),
    val oas3_1Decorators: Map<String, RuleConfig> = emptyMap(),
    val oas3_2Decorators: Map<String, RuleConfig> = emptyMap(),
) {
    @JsonIgnore
    fun withSkippedRules(skipRules: List<String>): LintConfig {
        // An empty skip list returns this same instance, so no copy is made.
        if (skipRules.isEmpty()) return this
        // Only the five rule maps are rewritten, and copy carries the preprocessor and decorator
        // maps over unchanged.
        return this.copy(
            rules = turnLintSeverityOffFor(this.rules, skipRules),
            oas2Rules = turnLintSeverityOffFor(this.oas2Rules, skipRules),
            oas3_0Rules = turnLintSeverityOffFor(this.oas3_0Rules, skipRules),
            oas3_1Rules = turnLintSeverityOffFor(this.oas3_1Rules, skipRules),
            oas3_2Rules = turnLintSeverityOffFor(this.oas3_2Rules, skipRules),
        )
    }

    @JsonIgnore
    private fun turnLintSeverityOffFor(
        configs: Map<String, RuleConfig>,
        skipRules: List<String>,
    ): Map<String, RuleConfig> {
        // Keys are kept as they are, so skip names missing from a map are ignored. For example,
        // rules {a, b} with skipRules [a] turns a into SeverityOnly(off) with a's type and leaves
        // b as it was.
        return configs.mapValues { (ruleName, config) ->
            if (ruleName in skipRules) {
                // Builds a new SeverityOnly from just the original config's type rather than
                // changing the existing config.
                RuleConfig.SeverityOnly(severity = LintSeverity.off, type = config.type)
            } else config
        }
    }
}
