/*
 * Builds four fixed linter presets (minimal, recommended, recommended-strict and all) and exposes
 * them both as properties and through a lookup by name. Each preset is a LintConfig with a shared
 * rules group plus the groups oas2Rules, oas3_0Rules, oas3_1Rules and oas3_2Rules, each mapping a
 * rule name to a RuleConfig. The presets stack in a chain. Minimal is written out in full.
 * Recommended merges minimal with extra entries through deepMerge and then raises every rule still
 * at off to warn. Recommended-strict merges a few error entries onto recommended, and all sets
 * every rule of recommended-strict to error. The private helpers at the bottom only map over the
 * five groups and return new LintConfig copies. Declaration order matters, because object
 * initializers and the init block run top to bottom.
 */
package io.ralraro.linter.config

import io.ralraro.linter.model.LintConfig
import io.ralraro.linter.model.LintSeverity
import io.ralraro.linter.model.RuleConfig

/**
 * As a Kotlin object this is a singleton, so the init block runs once, on first access, and builds
 * all four presets together rather than one at a time on demand.
 */
object BuiltInConfigs {
    /**
     * These five vals have no initializer, so Kotlin requires the init block to assign each
     * exactly once. A new preset needs both a declaration here and an assignment there.
     */
    val minimal: LintConfig
    /**
     * No rule in any of the five groups is at off here, because applyToOffLintRules rewrites every
     * off entry of the merged result to warn.
     */
    val recommended: LintConfig
    /**
     * Built on recommended with no second applyToOffLintRules pass; the overlay it merges adds
     * only error entries.
     */
    val recommendedStrict: LintConfig
    /**
     * Holds exactly the rule names of recommendedStrict, each as SeverityOnly(error). Options such
     * as allowAdditionalProperties do not survive, because forceSeverities replaces whole values.
     */
    val all: LintConfig

    /**
     * Keys are the hyphenated preset names, so lookups need that exact string:
     * get("recommended-strict") finds a preset, while get("recommendedStrict") gives null as with
     * any Map miss.
     */
    val byName: Map<String, LintConfig>

    /**
     * Shorthand so that each table entry below fits on one line.
     */
    private fun severityOnly(severity: LintSeverity): RuleConfig.SeverityOnly = RuleConfig.SeverityOnly(severity = severity)

    // Replaces every rule with a plain severity entry, dropping any options
    private fun forceSeverities(rules: Map<String, RuleConfig>, severity: LintSeverity): Map<String, RuleConfig> {
        // Both lambda parameters are ignored, so the result keeps the input's keys, in the same
        // order since mapValues keeps iteration order, but none of the old values. An empty map
        // stays empty.
        return rules.mapValues { (_, _) ->
            severityOnly(severity)
        }
    }

    /**
     * These rules are added by recommended to oas3_0Rules, oas3_1Rules and oas3_2Rules only, not
     * to oas2Rules or the shared rules group. The table must stay declared above the init block,
     * since object initializers run in source order and init reads it.
     */
    private val ralraroRules: Map<String, RuleConfig.SeverityOnly> = mapOf(
        "ralraro/invalid-operation-status" to severityOnly(LintSeverity.error),
        "ralraro/invalid-additional-properties-usage" to severityOnly(LintSeverity.warn),
        "ralraro/invalid-parameter-shape" to severityOnly(LintSeverity.error),
        "ralraro/query-param-collision" to severityOnly(LintSeverity.error),
        "ralraro/required-query-object-conflict" to severityOnly(LintSeverity.warn),
        "ralraro/invalid-min-length" to severityOnly(LintSeverity.error),
        "ralraro/invalid-max-length" to severityOnly(LintSeverity.error),
        "ralraro/invalid-numeric-bounds" to severityOnly(LintSeverity.error),
        "ralraro/length-exceeds-limit" to severityOnly(LintSeverity.warn),
        "ralraro/pattern-length-incompatible" to severityOnly(LintSeverity.error),
        "ralraro/accept-response-content-type-conflict" to severityOnly(LintSeverity.warn),
        "ralraro/content-type-header-declared" to severityOnly(LintSeverity.warn),
        "ralraro/content-type-header-overrides-media-type" to severityOnly(LintSeverity.warn),
        "ralraro/security-property-redefined" to severityOnly(LintSeverity.warn),
        "ralraro/security-scheme-missing" to severityOnly(LintSeverity.error),
        "ralraro/ref-has-siblings" to severityOnly(LintSeverity.warn),
        "ralraro/schema-unclear" to severityOnly(LintSeverity.warn),
        "ralraro/missing-schema-fallback" to severityOnly(LintSeverity.error),
        "ralraro/invalid-regex-format" to severityOnly(LintSeverity.error),
        "ralraro/enum-nullability-coercion" to severityOnly(LintSeverity.error),
        "ralraro/enum-value-schema-mismatch" to severityOnly(LintSeverity.error),
        "ralraro/enum-no-matching-values" to severityOnly(LintSeverity.error),
        "ralraro/get-request-body-disallowed" to severityOnly(LintSeverity.error),
    )

    /**
     * Merged only into recommended's oas3_0Rules; oas3_1Rules and oas3_2Rules get ralraroRules
     * without this entry. Like ralraroRules, it must stay above the init block that reads it.
     */
    private val oas30EnumRules: Map<String, RuleConfig.SeverityOnly> = mapOf(
        "ralraro/oas30-enum-null-coercion" to severityOnly(LintSeverity.error),
    )

    /**
     * Assignments follow dependency order: minimal, recommended from minimal, recommendedStrict
     * from recommended, all from recommendedStrict, then byName. Reordering them would make a
     * later preset read one not yet assigned.
     */
    init {
        // In minimal these are the only entries outside the four per-group tables.
        val rules: Map<String, RuleConfig> = mapOf(
            "struct" to severityOnly(LintSeverity.error),
            "no-unresolved-refs" to severityOnly(LintSeverity.error),
        )

        // Entries at off still matter, because applyToOffLintRules and forceSeverities only
        // rewrite keys that already exist and never add new ones. Within one mapOf a repeated key
        // silently keeps only its last value, so check for an existing entry before adding one.
        val oas2Rules: Map<String, RuleConfig> = mapOf(
            "no-ambiguous-paths" to severityOnly(LintSeverity.warn),
            "no-duplicated-tag-names" to severityOnly(LintSeverity.off),
            "no-enum-type-mismatch" to severityOnly(LintSeverity.warn),
            "no-http-verbs-in-paths" to severityOnly(LintSeverity.off),
            "no-identical-paths" to severityOnly(LintSeverity.warn),
            "no-invalid-parameter-examples" to severityOnly(LintSeverity.off),
            "no-invalid-schema-examples" to severityOnly(LintSeverity.off),
            "no-path-trailing-slash" to severityOnly(LintSeverity.warn),
            "no-required-schema-properties-undefined" to severityOnly(LintSeverity.warn),
            "no-schema-type-mismatch" to severityOnly(LintSeverity.warn),
            "operation-2xx-response" to severityOnly(LintSeverity.warn),
            "operation-4xx-response" to severityOnly(LintSeverity.off),
            "operation-description" to severityOnly(LintSeverity.off),
            "operation-operationId" to severityOnly(LintSeverity.warn),
            "operation-operationId-unique" to severityOnly(LintSeverity.warn),
            "operation-operationId-url-safe" to severityOnly(LintSeverity.warn),
            "operation-parameters-unique" to severityOnly(LintSeverity.warn),
            "operation-singular-tag" to severityOnly(LintSeverity.off),
            "operation-summary" to severityOnly(LintSeverity.warn),
            "operation-tag-defined" to severityOnly(LintSeverity.off),
            "parameter-description" to severityOnly(LintSeverity.off),
            "path-declaration-must-exist" to severityOnly(LintSeverity.warn),
            "path-http-verbs-order" to severityOnly(LintSeverity.off),
            "path-not-include-query" to severityOnly(LintSeverity.warn),
            "path-params-defined" to severityOnly(LintSeverity.off),
            "path-parameters-defined" to severityOnly(LintSeverity.warn),
            "path-segment-plural" to severityOnly(LintSeverity.off),
            "paths-kebab-case" to severityOnly(LintSeverity.off),
            "request-mime-type" to severityOnly(LintSeverity.off),
            "required-string-property-missing-min-length" to severityOnly(LintSeverity.off),
            "response-contains-header" to severityOnly(LintSeverity.off),
            "response-contains-property" to severityOnly(LintSeverity.off),
            "response-mime-type" to severityOnly(LintSeverity.off),
            "scalar-property-missing-example" to severityOnly(LintSeverity.off),
            "security-defined" to severityOnly(LintSeverity.error),
            "spec-strict-refs" to severityOnly(LintSeverity.off),
            "info-contact" to severityOnly(LintSeverity.off),
            "info-license" to severityOnly(LintSeverity.off),
            "info-license-strict" to severityOnly(LintSeverity.off),
            "tag-description" to severityOnly(LintSeverity.warn),
            "tags-alphabetical" to severityOnly(LintSeverity.off),
        )

        // Differs from the later groups in three ways. Nullable-type-sibling is at error,
        // no-mixed-number-range-constraints is absent, and no-invalid-media-type-examples is the
        // only Detailed entry in this file, carrying allowAdditionalProperties = false. ApplyIfOff
        // would keep that option, while forceSeverities drops it.
        val oas3_0Rules: Map<String, RuleConfig> =
            mapOf(
                "array-parameter-serialization" to severityOnly(LintSeverity.off),
                "boolean-parameter-prefixes" to severityOnly(LintSeverity.off),
                "component-name-unique" to severityOnly(LintSeverity.off),
                "info-contact" to severityOnly(LintSeverity.off),
                "info-license" to severityOnly(LintSeverity.off),
                "info-license-strict" to severityOnly(LintSeverity.off),
                "no-ambiguous-paths" to severityOnly(LintSeverity.warn),
                "no-duplicated-tag-names" to severityOnly(LintSeverity.off),
                "no-empty-servers" to severityOnly(LintSeverity.warn),
                "no-enum-type-mismatch" to severityOnly(LintSeverity.warn),
                "no-example-value-and-externalValue" to severityOnly(LintSeverity.warn),
                "no-http-verbs-in-paths" to severityOnly(LintSeverity.off),
                "no-identical-paths" to severityOnly(LintSeverity.warn),
                "no-server-example.com" to severityOnly(LintSeverity.warn),
                "no-invalid-media-type-examples" to RuleConfig.Detailed(
                    severity = LintSeverity.warn,
                    options = mapOf("allowAdditionalProperties" to false),
                ),
                "no-invalid-parameter-examples" to severityOnly(LintSeverity.off),
                "no-invalid-schema-examples" to severityOnly(LintSeverity.off),
                "no-path-trailing-slash" to severityOnly(LintSeverity.warn),
                "no-required-schema-properties-undefined" to severityOnly(LintSeverity.warn),
                "no-schema-type-mismatch" to severityOnly(LintSeverity.warn),
                "no-server-trailing-slash" to severityOnly(LintSeverity.error),
                "no-server-variables-empty-enum" to severityOnly(LintSeverity.error),
                "no-undefined-server-variable" to severityOnly(LintSeverity.warn),
                "no-unused-components" to severityOnly(LintSeverity.warn),
                "nullable-type-sibling" to severityOnly(LintSeverity.error),
                "operation-2xx-response" to severityOnly(LintSeverity.warn),
                "operation-4xx-problem-details-rfc7807" to severityOnly(LintSeverity.off),
                "operation-4xx-response" to severityOnly(LintSeverity.off),
                "operation-description" to severityOnly(LintSeverity.off),
                "operation-operationId" to severityOnly(LintSeverity.warn),
                "operation-operationId-unique" to severityOnly(LintSeverity.warn),
                "operation-operationId-url-safe" to severityOnly(LintSeverity.warn),
                "operation-parameters-unique" to severityOnly(LintSeverity.warn),
                "operation-singular-tag" to severityOnly(LintSeverity.off),
                "operation-summary" to severityOnly(LintSeverity.warn),
                "operation-tag-defined" to severityOnly(LintSeverity.off),
                "parameter-description" to severityOnly(LintSeverity.off),
                "path-declaration-must-exist" to severityOnly(LintSeverity.warn),
                "path-http-verbs-order" to severityOnly(LintSeverity.off),
                "path-not-include-query" to severityOnly(LintSeverity.warn),
                "path-params-defined" to severityOnly(LintSeverity.off),
                "path-parameters-defined" to severityOnly(LintSeverity.warn),
                "path-segment-plural" to severityOnly(LintSeverity.off),
                "paths-kebab-case" to severityOnly(LintSeverity.off),
                "request-mime-type" to severityOnly(LintSeverity.off),
                "required-string-property-missing-min-length" to severityOnly(LintSeverity.off),
                "response-contains-header" to severityOnly(LintSeverity.off),
                "response-contains-property" to severityOnly(LintSeverity.off),
                "response-mime-type" to severityOnly(LintSeverity.off),
                "scalar-property-missing-example" to severityOnly(LintSeverity.off),
                "security-defined" to severityOnly(LintSeverity.error),
                "spec-components-invalid-map-name" to severityOnly(LintSeverity.warn),
                "spec-example-values" to severityOnly(LintSeverity.off),
                "spec-strict-refs" to severityOnly(LintSeverity.off),
                "tag-description" to severityOnly(LintSeverity.warn),
                "tags-alphabetical" to severityOnly(LintSeverity.off),
            )

        // Compared with oas3_0Rules, nullable-type-sibling is gone,
        // no-mixed-number-range-constraints appears at off, and no-invalid-media-type-examples is
        // a plain warn with no options.
        val oas3_1Rules: Map<String, RuleConfig> = mapOf(
            "array-parameter-serialization" to severityOnly(LintSeverity.off),
            "boolean-parameter-prefixes" to severityOnly(LintSeverity.off),
            "component-name-unique" to severityOnly(LintSeverity.off),
            "info-contact" to severityOnly(LintSeverity.off),
            "info-license" to severityOnly(LintSeverity.off),
            "info-license-strict" to severityOnly(LintSeverity.off),
            "no-ambiguous-paths" to severityOnly(LintSeverity.warn),
            "no-duplicated-tag-names" to severityOnly(LintSeverity.off),
            "no-empty-servers" to severityOnly(LintSeverity.warn),
            "no-enum-type-mismatch" to severityOnly(LintSeverity.warn),
            "no-example-value-and-externalValue" to severityOnly(LintSeverity.warn),
            "no-http-verbs-in-paths" to severityOnly(LintSeverity.off),
            "no-identical-paths" to severityOnly(LintSeverity.warn),
            "no-invalid-media-type-examples" to severityOnly(LintSeverity.warn),
            "no-invalid-parameter-examples" to severityOnly(LintSeverity.off),
            "no-invalid-schema-examples" to severityOnly(LintSeverity.off),
            "no-mixed-number-range-constraints" to severityOnly(LintSeverity.off),
            "no-path-trailing-slash" to severityOnly(LintSeverity.warn),
            "no-required-schema-properties-undefined" to severityOnly(LintSeverity.warn),
            "no-schema-type-mismatch" to severityOnly(LintSeverity.warn),
            "no-server-example.com" to severityOnly(LintSeverity.warn),
            "no-server-trailing-slash" to severityOnly(LintSeverity.error),
            "no-server-variables-empty-enum" to severityOnly(LintSeverity.error),
            "no-undefined-server-variable" to severityOnly(LintSeverity.warn),
            "no-unused-components" to severityOnly(LintSeverity.warn),
            "operation-2xx-response" to severityOnly(LintSeverity.warn),
            "operation-4xx-problem-details-rfc7807" to severityOnly(LintSeverity.off),
            "operation-4xx-response" to severityOnly(LintSeverity.off),
            "operation-description" to severityOnly(LintSeverity.off),
            "operation-operationId" to severityOnly(LintSeverity.warn),
            "operation-operationId-unique" to severityOnly(LintSeverity.warn),
            "operation-operationId-url-safe" to severityOnly(LintSeverity.warn),
            "operation-parameters-unique" to severityOnly(LintSeverity.warn),
            "operation-singular-tag" to severityOnly(LintSeverity.off),
            "operation-summary" to severityOnly(LintSeverity.warn),
            "operation-tag-defined" to severityOnly(LintSeverity.off),
            "parameter-description" to severityOnly(LintSeverity.off),
            "path-declaration-must-exist" to severityOnly(LintSeverity.warn),
            "path-http-verbs-order" to severityOnly(LintSeverity.off),
            "path-not-include-query" to severityOnly(LintSeverity.warn),
            "path-params-defined" to severityOnly(LintSeverity.off),
            "path-parameters-defined" to severityOnly(LintSeverity.warn),
            "path-segment-plural" to severityOnly(LintSeverity.off),
            "paths-kebab-case" to severityOnly(LintSeverity.off),
            "request-mime-type" to severityOnly(LintSeverity.off),
            "required-string-property-missing-min-length" to severityOnly(LintSeverity.off),
            "response-contains-header" to severityOnly(LintSeverity.off),
            "response-contains-property" to severityOnly(LintSeverity.off),
            "response-mime-type" to severityOnly(LintSeverity.off),
            "scalar-property-missing-example" to severityOnly(LintSeverity.off),
            "security-defined" to severityOnly(LintSeverity.error),
            "spec-components-invalid-map-name" to severityOnly(LintSeverity.warn),
            "spec-example-values" to severityOnly(LintSeverity.off),
            "spec-strict-refs" to severityOnly(LintSeverity.off),
            "tag-description" to severityOnly(LintSeverity.warn),
            "tags-alphabetical" to severityOnly(LintSeverity.off),
        )

        // Compared with oas3_1Rules, this group adds spec-discriminator-defaultMapping,
        // spec-no-invalid-encoding-combinations, spec-no-invalid-tag-parents and
        // spec-querystring-parameters, and sets security-defined to warn instead of error.
        // Recommended's overlay lists spec-no-invalid-tag-parents at error for this group only.
        val oas3_2Rules: Map<String, RuleConfig> = mapOf(
            "array-parameter-serialization" to severityOnly(LintSeverity.off),
            "boolean-parameter-prefixes" to severityOnly(LintSeverity.off),
            "component-name-unique" to severityOnly(LintSeverity.off),
            "info-contact" to severityOnly(LintSeverity.off),
            "info-license" to severityOnly(LintSeverity.off),
            "info-license-strict" to severityOnly(LintSeverity.off),
            "no-ambiguous-paths" to severityOnly(LintSeverity.warn),
            "no-duplicated-tag-names" to severityOnly(LintSeverity.off),
            "no-empty-servers" to severityOnly(LintSeverity.warn),
            "no-enum-type-mismatch" to severityOnly(LintSeverity.warn),
            "no-example-value-and-externalValue" to severityOnly(LintSeverity.warn),
            "no-http-verbs-in-paths" to severityOnly(LintSeverity.off),
            "no-identical-paths" to severityOnly(LintSeverity.warn),
            "no-invalid-media-type-examples" to severityOnly(LintSeverity.warn),
            "no-invalid-parameter-examples" to severityOnly(LintSeverity.off),
            "no-invalid-schema-examples" to severityOnly(LintSeverity.off),
            "no-mixed-number-range-constraints" to severityOnly(LintSeverity.off),
            "no-path-trailing-slash" to severityOnly(LintSeverity.warn),
            "no-required-schema-properties-undefined" to severityOnly(LintSeverity.warn),
            "no-schema-type-mismatch" to severityOnly(LintSeverity.warn),
            "no-server-example.com" to severityOnly(LintSeverity.warn),
            "no-server-trailing-slash" to severityOnly(LintSeverity.error),
            "no-server-variables-empty-enum" to severityOnly(LintSeverity.error),
            "no-undefined-server-variable" to severityOnly(LintSeverity.warn),
            "no-unused-components" to severityOnly(LintSeverity.warn),
            "operation-2xx-response" to severityOnly(LintSeverity.warn),
            "operation-4xx-problem-details-rfc7807" to severityOnly(LintSeverity.off),
            "operation-4xx-response" to severityOnly(LintSeverity.off),
            "operation-description" to severityOnly(LintSeverity.off),
            "operation-operationId" to severityOnly(LintSeverity.warn),
            "operation-operationId-unique" to severityOnly(LintSeverity.warn),
            "operation-operationId-url-safe" to severityOnly(LintSeverity.warn),
            "operation-parameters-unique" to severityOnly(LintSeverity.warn),
            "operation-singular-tag" to severityOnly(LintSeverity.off),
            "operation-summary" to severityOnly(LintSeverity.warn),
            "operation-tag-defined" to severityOnly(LintSeverity.off),
            "parameter-description" to severityOnly(LintSeverity.off),
            "path-declaration-must-exist" to severityOnly(LintSeverity.warn),
            "path-http-verbs-order" to severityOnly(LintSeverity.off),
            "path-not-include-query" to severityOnly(LintSeverity.warn),
            "path-params-defined" to severityOnly(LintSeverity.off),
            "path-parameters-defined" to severityOnly(LintSeverity.warn),
            "path-segment-plural" to severityOnly(LintSeverity.off),
            "paths-kebab-case" to severityOnly(LintSeverity.off),
            "request-mime-type" to severityOnly(LintSeverity.off),
            "required-string-property-missing-min-length" to severityOnly(LintSeverity.off),
            "response-contains-header" to severityOnly(LintSeverity.off),
            "response-contains-property" to severityOnly(LintSeverity.off),
            "response-mime-type" to severityOnly(LintSeverity.off),
            "scalar-property-missing-example" to severityOnly(LintSeverity.off),
            "security-defined" to severityOnly(LintSeverity.warn),
            "spec-components-invalid-map-name" to severityOnly(LintSeverity.warn),
            "spec-discriminator-defaultMapping" to severityOnly(LintSeverity.off),
            "spec-example-values" to severityOnly(LintSeverity.off),
            "spec-no-invalid-encoding-combinations" to severityOnly(LintSeverity.warn),
            "spec-no-invalid-tag-parents" to severityOnly(LintSeverity.warn),
            "spec-querystring-parameters" to severityOnly(LintSeverity.error),
            "spec-strict-refs" to severityOnly(LintSeverity.off),
            "tag-description" to severityOnly(LintSeverity.warn),
            "tags-alphabetical" to severityOnly(LintSeverity.off),
        )

        // Uses the five tables exactly as written, with no merge and no promotion, so every rule
        // at off above is also off in this preset.
        minimal = LintConfig(
            rules = rules,
            oas2Rules = oas2Rules,
            oas3_0Rules = oas3_0Rules,
            oas3_1Rules = oas3_1Rules,
            oas3_2Rules = oas3_2Rules,
        )

        // The overlay LintConfig leaves oas2Rules unnamed, so that argument takes LintConfig's
        // default value. In each version group, + gives the right-hand map the win on a shared
        // key, so an entry in the trailing mapOf beats the same name in ralraroRules. The result
        // of deepMerge then goes through applyToOffLintRules, so any SeverityOnly(off) it still
        // holds comes out as SeverityOnly(warn).
        recommended = minimal.deepMerge(
            LintConfig(
                rules =
                    mapOf(
                        "tag-description" to severityOnly(LintSeverity.warn),
                        "tags-alphabetical" to severityOnly(LintSeverity.off),
                    ),
                oas3_0Rules =
                    ralraroRules + oas30EnumRules + mapOf(
                        "no-empty-servers" to severityOnly(LintSeverity.error),
                        "operation-summary" to severityOnly(LintSeverity.error),
                        "operation-4xx-response" to severityOnly(LintSeverity.warn),
                        "info-license" to severityOnly(LintSeverity.warn),
                    ),
                oas3_1Rules =
                    ralraroRules + mapOf(
                        "no-empty-servers" to severityOnly(LintSeverity.error),
                        "no-invalid-schema-examples" to severityOnly(LintSeverity.warn),
                        "operation-summary" to severityOnly(LintSeverity.error),
                        "operation-4xx-response" to severityOnly(LintSeverity.warn),
                        "info-license" to severityOnly(LintSeverity.warn),
                    ),
                oas3_2Rules =
                    ralraroRules + mapOf(
                        "no-empty-servers" to severityOnly(LintSeverity.error),
                        "operation-summary" to severityOnly(LintSeverity.error),
                        "operation-4xx-response" to severityOnly(LintSeverity.warn),
                        "info-license" to severityOnly(LintSeverity.warn),
                        "spec-no-invalid-tag-parents" to severityOnly(LintSeverity.error),
                    ),
            ),
        ).let { applyToOffLintRules(it, LintSeverity.warn) }

        // The overlay names operation-summary, operation-operationId and tag-description in the
        // shared rules group, and operation-tag-defined in oas3_0Rules, oas3_1Rules and
        // oas3_2Rules, all at error. Nothing here names oas2Rules.
        recommendedStrict = recommended.deepMerge(
            LintConfig(
                rules = mapOf(
                    "operation-summary" to severityOnly(LintSeverity.error),
                    "operation-operationId" to severityOnly(LintSeverity.error),
                    "tag-description" to severityOnly(LintSeverity.error),
                ),
                oas3_0Rules = mapOf(
                    "operation-tag-defined" to severityOnly(LintSeverity.error),
                ),
                oas3_1Rules = mapOf("operation-tag-defined" to severityOnly(LintSeverity.error)),
                oas3_2Rules = mapOf("operation-tag-defined" to severityOnly(LintSeverity.error)),
            ),
        )

        // Works from recommendedStrict's merged groups, so it gains no rule names. Every value
        // becomes SeverityOnly(error), including rules that recommended had raised from off to
        // warn.
        all = forceLintSeverity(recommendedStrict, LintSeverity.error)

        // Must come after all four assignments, because mapOf captures each val's value at this
        // point.
        byName = mapOf("minimal" to minimal, "recommended" to recommended, "recommended-strict" to recommendedStrict, "all" to all)
    }

    /**
     * Only an off severity is replaced; a rule at warn or error comes back as the very same
     * instance, so this never lowers or changes an active rule. For example, with severity warn,
     * SeverityOnly(off) becomes SeverityOnly(warn), and Detailed(error, options) is returned
     * untouched. The when has no else branch, so it compiles only while these two cases cover
     * every RuleConfig; a new subtype needs its own branch here.
     */
    private fun applyIfOff(ruleConfig: RuleConfig, severity: LintSeverity): RuleConfig =
        when (ruleConfig) {
            is RuleConfig.Detailed -> {
                // For Detailed, copy changes only the severity, so Detailed(off,
                // allowAdditionalProperties = false) with warn becomes Detailed(warn,
                // allowAdditionalProperties = false).
                if (ruleConfig.severity == LintSeverity.off) ruleConfig.copy(severity = severity) else ruleConfig
            }

            is RuleConfig.SeverityOnly -> {
                if (ruleConfig.severity == LintSeverity.off) {
                    ruleConfig.copy(severity = severity)
                } else {
                    ruleConfig
                }
            }
        }

    /**
     * Applies forceSeverities to each of the five groups, while copy carries over any other
     * LintConfig fields unchanged. For example, Detailed(warn, options) and SeverityOnly(off) both
     * become SeverityOnly(error).
     */
    private fun forceLintSeverity(lintConfig: LintConfig, severity: LintSeverity): LintConfig {
        // A group field added to LintConfig but not listed here would pass through copy with its
        // old severities.
        return lintConfig.copy(
            rules = forceSeverities(lintConfig.rules, severity),
            oas2Rules = forceSeverities(lintConfig.oas2Rules, severity),
            oas3_0Rules = forceSeverities(lintConfig.oas3_0Rules, severity),
            oas3_1Rules = forceSeverities(lintConfig.oas3_1Rules, severity),
            oas3_2Rules = forceSeverities(lintConfig.oas3_2Rules, severity),
        )
    }

    /**
     * The per-map step of applyToOffLintRules: keys and their order stay the same, each value goes
     * through applyIfOff, and an empty map gives an empty map.
     */
    private fun applyToOffRules(rules: Map<String, RuleConfig>, severity: LintSeverity): Map<String, RuleConfig> {
        return rules.mapValues { (_, ruleConfig) ->
            applyIfOff(ruleConfig, severity)
        }
    }

    /**
     * Covers all five groups, including oas2Rules, which recommended's overlay never names, so off
     * rules from minimal's oas2Rules are raised too.
     */
    private fun applyToOffLintRules(lintConfig: LintConfig, severity: LintSeverity): LintConfig {
        // As in forceLintSeverity, a group field left out of this copy would keep its off entries
        // unchanged.
        return lintConfig.copy(
            rules = applyToOffRules(lintConfig.rules, severity),
            oas2Rules = applyToOffRules(lintConfig.oas2Rules, severity),
            oas3_0Rules = applyToOffRules(lintConfig.oas3_0Rules, severity),
            oas3_1Rules = applyToOffRules(lintConfig.oas3_1Rules, severity),
            oas3_2Rules = applyToOffRules(lintConfig.oas3_2Rules, severity),
        )
    }

}
