/*
 * Combines two lint configs into a new one, with the argument overriding the receiver field by
 * field.
 */
package io.ralraro.linter.internal.config

import io.ralraro.linter.internal.model.LintConfig

/**
 * Merge another config into this one. The other config takes precedence.
 * Maps are merged with the other config's entries overriding this one's.
 */
fun LintConfig.merge(other: LintConfig): LintConfig {
    // Map plus keeps the right-hand value for a shared key, so a rule id present in both configs
    // takes other's whole RuleConfig and nothing inside it is merged. For example, {a: x, b: y} +
    // {b: z} gives {a: x, b: z}. An empty extends or types list in other never clears this
    // config's list; the receiver's value is kept instead.
    return LintConfig(
        // extends and types: use the other config's values if non-empty, otherwise keep this config's
        extends = other.extends.ifEmpty { this.extends },
        types = other.types.ifEmpty { this.types },

        // Top-level maps: merge, with other taking precedence
        rules = this.rules + other.rules,
        preprocessors = this.preprocessors + other.preprocessors,
        decorators = this.decorators + other.decorators,

        // OAS-specific maps: merge, with other taking precedence
        oas2Rules = this.oas2Rules + other.oas2Rules,
        oas3_0Rules = this.oas3_0Rules + other.oas3_0Rules,
        oas3_1Rules = this.oas3_1Rules + other.oas3_1Rules,
        oas3_2Rules = this.oas3_2Rules + other.oas3_2Rules,

        oas2Preprocessors = this.oas2Preprocessors + other.oas2Preprocessors,
        oas3_0Preprocessors = this.oas3_0Preprocessors + other.oas3_0Preprocessors,
        oas3_1Preprocessors = this.oas3_1Preprocessors + other.oas3_1Preprocessors,
        oas3_2Preprocessors = this.oas3_2Preprocessors + other.oas3_2Preprocessors,

        oas2Decorators = this.oas2Decorators + other.oas2Decorators,
        oas3_0Decorators = this.oas3_0Decorators + other.oas3_0Decorators,
        oas3_1Decorators = this.oas3_1Decorators + other.oas3_1Decorators,
        oas3_2Decorators = this.oas3_2Decorators + other.oas3_2Decorators,
    )
}
