/*
 * Chooses which built-in lint rules run against an OpenAPI or Swagger document, given its spec
 * version. forVersion picks the rule groups that apply to that version and joins them with list
 * concatenation, base group first, so each version always yields the same order. Each group
 * function calls the rule constructors anew on every call, so two returned lists never share a
 * rule object. The groups stack by version: every version gets the base group, all 3.x versions
 * share one common group, and 3.2 adds its own group on top of the 3.1 group.
 */
package io.ralraro.linter.openapi

import io.ralraro.linter.config.OpenApiVersion
import io.ralraro.linter.engine.Rule
import io.ralraro.linter.rule.ArrayParameterSerializationRule
import io.ralraro.linter.rule.BooleanParameterPrefixesRule
import io.ralraro.linter.rule.ComponentNameUniqueRule
import io.ralraro.linter.rule.InfoContactRule
import io.ralraro.linter.rule.InfoLicenseRule
import io.ralraro.linter.rule.InfoLicenseStrictRule
import io.ralraro.linter.rule.NoAmbiguousPathsRule
import io.ralraro.linter.rule.NoDuplicatedTagNamesRule
import io.ralraro.linter.rule.NoEmptyServersRule
import io.ralraro.linter.rule.NoEnumTypeMismatchRule
import io.ralraro.linter.rule.NoExampleValueAndExternalValueRule
import io.ralraro.linter.rule.NoHttpVerbsInPathsRule
import io.ralraro.linter.rule.NoIdenticalPathsRule
import io.ralraro.linter.rule.NoInvalidMediaTypeExamplesRule
import io.ralraro.linter.rule.NoInvalidParameterExamplesRule
import io.ralraro.linter.rule.NoInvalidSchemaExamplesRule
import io.ralraro.linter.rule.NoMixedNumberRangeConstraintsRule
import io.ralraro.linter.rule.NoPathTrailingSlashRule
import io.ralraro.linter.rule.NoRequiredSchemaPropertiesUndefinedRule
import io.ralraro.linter.rule.NoSchemaTypeMismatchRule
import io.ralraro.linter.rule.NoServerExampleRule
import io.ralraro.linter.rule.NoServerTrailingSlashRule
import io.ralraro.linter.rule.NoServerVariablesEmptyEnumRule
import io.ralraro.linter.rule.NoUndefinedServerVariableRule
import io.ralraro.linter.rule.NoUnusedComponentsRule
import io.ralraro.linter.rule.NullableTypeSiblingRule
import io.ralraro.linter.rule.Operation2xxResponseRule
import io.ralraro.linter.rule.Operation4xxProblemDetailsRfc7807Rule
import io.ralraro.linter.rule.Operation4xxResponseRule
import io.ralraro.linter.rule.OperationDescriptionRule
import io.ralraro.linter.rule.OperationOperationIdRule
import io.ralraro.linter.rule.OperationOperationIdUniqueRule
import io.ralraro.linter.rule.OperationOperationIdUrlSafeRule
import io.ralraro.linter.rule.OperationParametersUniqueRule
import io.ralraro.linter.rule.OperationSingularTagRule
import io.ralraro.linter.rule.OperationSummaryRule
import io.ralraro.linter.rule.OperationTagDefinedRule
import io.ralraro.linter.rule.ParameterDescriptionRule
import io.ralraro.linter.rule.PathDeclarationMustExistRule
import io.ralraro.linter.rule.PathHttpVerbsOrderRule
import io.ralraro.linter.rule.PathNotIncludeQueryRule
import io.ralraro.linter.rule.PathParametersDefinedRule
import io.ralraro.linter.rule.PathParamsDefinedRule
import io.ralraro.linter.rule.PathSegmentPluralRule
import io.ralraro.linter.rule.PathsKebabCaseRule
import io.ralraro.linter.rule.RequestMimeTypeRule
import io.ralraro.linter.rule.RequiredStringPropertyMissingMinLengthRule
import io.ralraro.linter.rule.ResponseContainsHeaderRule
import io.ralraro.linter.rule.ResponseContainsPropertyRule
import io.ralraro.linter.rule.ResponseMimeTypeRule
import io.ralraro.linter.rule.ScalarPropertyMissingExampleRule
import io.ralraro.linter.rule.SecurityDefinedRule
import io.ralraro.linter.rule.SpecComponentsInvalidMapNameRule
import io.ralraro.linter.rule.SpecDiscriminatorDefaultMappingRule
import io.ralraro.linter.rule.SpecExampleValuesRule
import io.ralraro.linter.rule.SpecNoInvalidEncodingCombinationsRule
import io.ralraro.linter.rule.SpecNoInvalidTagParentsRule
import io.ralraro.linter.rule.SpecQuerystringParametersRule
import io.ralraro.linter.rule.SpecStrictRefsRule
import io.ralraro.linter.rule.RalraroAcceptResponseContentTypeConflictRule
import io.ralraro.linter.rule.RalraroContentTypeHeaderDeclaredRule
import io.ralraro.linter.rule.RalraroContentTypeHeaderOverridesMediaTypeRule
import io.ralraro.linter.rule.RalraroEnumNoMatchingValuesRule
import io.ralraro.linter.rule.RalraroEnumNullabilityCoercionRule
import io.ralraro.linter.rule.RalraroEnumValueSchemaMismatchRule
import io.ralraro.linter.rule.RalraroGetRequestBodyDisallowedRule
import io.ralraro.linter.rule.RalraroInvalidAdditionalPropertiesUsageRule
import io.ralraro.linter.rule.RalraroInvalidMaxLengthRule
import io.ralraro.linter.rule.RalraroInvalidMinLengthRule
import io.ralraro.linter.rule.RalraroInvalidNumericBoundsRule
import io.ralraro.linter.rule.RalraroInvalidOperationStatusRule
import io.ralraro.linter.rule.RalraroInvalidParameterShapeRule
import io.ralraro.linter.rule.RalraroInvalidRegexFormatRule
import io.ralraro.linter.rule.RalraroLengthExceedsLimitRule
import io.ralraro.linter.rule.RalraroMissingSchemaFallbackRule
import io.ralraro.linter.rule.RalraroOas30EnumNullCoercionRule
import io.ralraro.linter.rule.RalraroPatternLengthIncompatibleRule
import io.ralraro.linter.rule.RalraroQueryParamCollisionRule
import io.ralraro.linter.rule.RalraroRefHasSiblingsRule
import io.ralraro.linter.rule.RalraroRequiredQueryObjectConflictRule
import io.ralraro.linter.rule.RalraroSchemaUnclearRule
import io.ralraro.linter.rule.RalraroSecurityPropertyRedefinedRule
import io.ralraro.linter.rule.RalraroSecuritySchemeMissingRule
import io.ralraro.linter.rule.StructRule
import io.ralraro.linter.rule.TagDescriptionRule
import io.ralraro.linter.rule.TagsAlphabeticalRule

internal object OpenApiBuiltInRules {
    /**
     * Returns a new list on each call, and its size is the sum of its groups: OAS2 gives 39 base +
     * 3 = 42 rules, OAS3_0 gives 39 + 40 common + 2 = 81, OAS3_1 gives 39 + 40 + 1 = 80, and
     * OAS3_2 gives 80 + 4 = 84.
     */
    fun forVersion(version: OpenApiVersion): List<Rule> {
        // The when is used as an expression with no else branch, so a new OpenApiVersion value
        // stops compilation until a branch here picks its groups.
        return when (version) {
            // Swagger 2.0 skips oas3CommonRules entirely, so the server, component and
            // Ralraro-prefixed checks in that group never run on it; its three request, response
            // and mime-type rules come from oas2Rules instead.
            OpenApiVersion.OAS2 -> baseRules() + oas2Rules()
            OpenApiVersion.OAS3_0 -> baseRules() + oas3CommonRules() + oas30Rules()
            // Unlike OAS3_0, this branch leaves out the 3.0 group, so the nullable-sibling and 3.0
            // enum-null checks are not applied to 3.1 documents.
            OpenApiVersion.OAS3_1 -> baseRules() + oas3CommonRules() + oas31Rules()
            // 3.2 reuses the 3.1 group rather than having its own copy, so
            // NoMixedNumberRangeConstraintsRule runs for both 3.1 and 3.2 but never for 3.0.
            OpenApiVersion.OAS3_2 -> baseRules() + oas3CommonRules() + oas31Rules() + oas32Rules()
        }
    }

    /**
     * Rules applied to all four versions, Swagger 2.0 included, so a rule added here also runs on
     * 2.0 documents. StructRule comes first and the rest follow in alphabetical order of class
     * name.
     */
    private fun baseRules(): List<Rule> {
        return listOf(
            StructRule(),
            InfoContactRule(),
            InfoLicenseRule(),
            InfoLicenseStrictRule(),
            NoAmbiguousPathsRule(),
            NoDuplicatedTagNamesRule(),
            NoEnumTypeMismatchRule(),
            NoHttpVerbsInPathsRule(),
            NoIdenticalPathsRule(),
            NoInvalidParameterExamplesRule(),
            NoInvalidSchemaExamplesRule(),
            NoPathTrailingSlashRule(),
            NoRequiredSchemaPropertiesUndefinedRule(),
            NoSchemaTypeMismatchRule(),
            Operation2xxResponseRule(),
            Operation4xxResponseRule(),
            OperationDescriptionRule(),
            OperationOperationIdRule(),
            OperationOperationIdUniqueRule(),
            OperationOperationIdUrlSafeRule(),
            OperationParametersUniqueRule(),
            OperationSingularTagRule(),
            OperationSummaryRule(),
            OperationTagDefinedRule(),
            ParameterDescriptionRule(),
            PathDeclarationMustExistRule(),
            PathHttpVerbsOrderRule(),
            PathNotIncludeQueryRule(),
            PathParametersDefinedRule(),
            PathParamsDefinedRule(),
            PathSegmentPluralRule(),
            PathsKebabCaseRule(),
            RequiredStringPropertyMissingMinLengthRule(),
            ResponseContainsHeaderRule(),
            ScalarPropertyMissingExampleRule(),
            SecurityDefinedRule(),
            SpecStrictRefsRule(),
            TagDescriptionRule(),
            TagsAlphabeticalRule(),
        )
    }

    /**
     * These three rule classes also appear in oas3CommonRules. No branch of forVersion joins both
     * groups, so each class appears only once in any returned list; moving them into baseRules
     * while leaving them in oas3CommonRules would make them run twice for every 3.x version.
     */
    private fun oas2Rules(): List<Rule> {
        return listOf(
            RequestMimeTypeRule(),
            ResponseContainsPropertyRule(),
            ResponseMimeTypeRule(),
        )
    }

    /**
     * Shared by 3.0, 3.1 and 3.2. The entries are in alphabetical order of class name, which puts
     * the Ralraro-prefixed rules together at the end, after SpecComponents and SpecExample.
     */
    private fun oas3CommonRules(): List<Rule> {
        return listOf(
            ArrayParameterSerializationRule(),
            BooleanParameterPrefixesRule(),
            ComponentNameUniqueRule(),
            NoEmptyServersRule(),
            NoExampleValueAndExternalValueRule(),
            NoInvalidMediaTypeExamplesRule(),
            NoServerExampleRule(),
            NoServerTrailingSlashRule(),
            NoServerVariablesEmptyEnumRule(),
            NoUndefinedServerVariableRule(),
            NoUnusedComponentsRule(),
            Operation4xxProblemDetailsRfc7807Rule(),
            RequestMimeTypeRule(),
            ResponseContainsPropertyRule(),
            ResponseMimeTypeRule(),
            SpecComponentsInvalidMapNameRule(),
            SpecExampleValuesRule(),
            RalraroAcceptResponseContentTypeConflictRule(),
            RalraroContentTypeHeaderDeclaredRule(),
            RalraroContentTypeHeaderOverridesMediaTypeRule(),
            RalraroEnumNoMatchingValuesRule(),
            RalraroEnumNullabilityCoercionRule(),
            RalraroEnumValueSchemaMismatchRule(),
            RalraroGetRequestBodyDisallowedRule(),
            RalraroInvalidAdditionalPropertiesUsageRule(),
            RalraroInvalidMaxLengthRule(),
            RalraroInvalidMinLengthRule(),
            RalraroInvalidNumericBoundsRule(),
            RalraroInvalidOperationStatusRule(),
            RalraroInvalidParameterShapeRule(),
            RalraroInvalidRegexFormatRule(),
            RalraroLengthExceedsLimitRule(),
            RalraroMissingSchemaFallbackRule(),
            RalraroPatternLengthIncompatibleRule(),
            RalraroQueryParamCollisionRule(),
            RalraroRefHasSiblingsRule(),
            RalraroRequiredQueryObjectConflictRule(),
            RalraroSchemaUnclearRule(),
            RalraroSecurityPropertyRedefinedRule(),
            RalraroSecuritySchemeMissingRule(),
        )
    }

    /**
     * Used only by the OAS3_0 branch; later versions do not inherit this group.
     */
    private fun oas30Rules(): List<Rule> {
        return listOf(
            NullableTypeSiblingRule(),
            RalraroOas30EnumNullCoercionRule(),
        )
    }

    /**
     * Used by both OAS3_1 and OAS3_2.
     */
    private fun oas31Rules(): List<Rule> {
        return listOf(
            NoMixedNumberRangeConstraintsRule(),
        )
    }

    /**
     * Added only for OAS3_2, after the 3.1 group, which makes its list the longest at 84 rules.
     */
    private fun oas32Rules(): List<Rule> {
        return listOf(
            SpecDiscriminatorDefaultMappingRule(),
            SpecNoInvalidEncodingCombinationsRule(),
            SpecNoInvalidTagParentsRule(),
            SpecQuerystringParametersRule(),
        )
    }
}
