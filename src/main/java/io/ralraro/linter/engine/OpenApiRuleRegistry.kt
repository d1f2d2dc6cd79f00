/*
 * Builds the fixed set of OpenAPI lint rules that the RuleRegistry contract asks for. Each call to
 * rules constructs a fresh list of 22 new rule objects, so no rule instance is shared between
 * calls. Any state a rule keeps lasts only as long as the list it came from. The list order is the
 * order written below, beginning with StructRule and PathParametersDefinedRule.
 */
package io.ralraro.linter.engine

import io.ralraro.linter.rule.InfoContactRule
import io.ralraro.linter.rule.InfoLicenseRule
import io.ralraro.linter.rule.NoDuplicatedTagNamesRule
import io.ralraro.linter.rule.NoEmptyServersRule
import io.ralraro.linter.rule.NoHttpVerbsInPathsRule
import io.ralraro.linter.rule.NoPathTrailingSlashRule
import io.ralraro.linter.rule.NoServerExampleRule
import io.ralraro.linter.rule.NoServerTrailingSlashRule
import io.ralraro.linter.rule.Operation2xxResponseRule
import io.ralraro.linter.rule.Operation4xxResponseRule
import io.ralraro.linter.rule.OperationDescriptionRule
import io.ralraro.linter.rule.OperationOperationIdRule
import io.ralraro.linter.rule.OperationOperationIdUniqueRule
import io.ralraro.linter.rule.OperationOperationIdUrlSafeRule
import io.ralraro.linter.rule.OperationParametersUniqueRule
import io.ralraro.linter.rule.OperationSummaryRule
import io.ralraro.linter.rule.OperationTagDefinedRule
import io.ralraro.linter.rule.PathNotIncludeQueryRule
import io.ralraro.linter.rule.PathParametersDefinedRule
import io.ralraro.linter.rule.StructRule
import io.ralraro.linter.rule.TagDescriptionRule
import io.ralraro.linter.rule.TagsAlphabeticalRule

/**
 * Has no fields, so any two instances return equivalent rule lists.
 */
class OpenApiRuleRegistry : RuleRegistry {
    /**
     * A rule class absent from this list is never returned by this registry, so a new rule has to
     * be constructed here to take part.
     */
    override fun rules(): List<Rule> = listOf(
        StructRule(),
        PathParametersDefinedRule(),
        InfoContactRule(),
        InfoLicenseRule(),
        NoDuplicatedTagNamesRule(),
        NoEmptyServersRule(),
        NoHttpVerbsInPathsRule(),
        NoPathTrailingSlashRule(),
        NoServerExampleRule(),
        NoServerTrailingSlashRule(),
        Operation2xxResponseRule(),
        Operation4xxResponseRule(),
        OperationDescriptionRule(),
        OperationOperationIdRule(),
        OperationOperationIdUniqueRule(),
        OperationOperationIdUrlSafeRule(),
        OperationParametersUniqueRule(),
        OperationSummaryRule(),
        OperationTagDefinedRule(),
        PathNotIncludeQueryRule(),
        TagDescriptionRule(),
        TagsAlphabeticalRule(),
    )
}
