/*
 * Assembles the lint rule set for each OpenAPI or Swagger version and supports looking up any rule
 * by its id. rulesFor joins group lists, and every branch starts with the common group before
 * adding version-specific groups in a fixed order. Each group function constructs new rule
 * instances on every call, so two calls to rulesFor never share rule objects. A lazily built map
 * over all groups serves findRule, and its instances are separate from the ones rulesFor returns.
 */
package io.ralraro.linter.internal.checks

import io.ralraro.linter.internal.core.Rule
import io.ralraro.linter.internal.model.SpecVersion
import io.ralraro.linter.internal.rules.CommonRule00
import io.ralraro.linter.internal.rules.CommonRule01
import io.ralraro.linter.internal.rules.CommonRule02
import io.ralraro.linter.internal.rules.CommonRule03
import io.ralraro.linter.internal.rules.CommonRule04
import io.ralraro.linter.internal.rules.CommonRule05
import io.ralraro.linter.internal.rules.CommonRule06
import io.ralraro.linter.internal.rules.CommonRule07
import io.ralraro.linter.internal.rules.CommonRule08
import io.ralraro.linter.internal.rules.CommonRule09
import io.ralraro.linter.internal.rules.CommonRule10
import io.ralraro.linter.internal.rules.CommonRule11
import io.ralraro.linter.internal.rules.CommonRule12
import io.ralraro.linter.internal.rules.CommonRule13
import io.ralraro.linter.internal.rules.CommonRule14
import io.ralraro.linter.internal.rules.CommonRule15
import io.ralraro.linter.internal.rules.CommonRule16
import io.ralraro.linter.internal.rules.CommonRule17
import io.ralraro.linter.internal.rules.CommonRule18
import io.ralraro.linter.internal.rules.CommonRule19
import io.ralraro.linter.internal.rules.CommonRule20
import io.ralraro.linter.internal.rules.CommonRule21
import io.ralraro.linter.internal.rules.CommonRule23
import io.ralraro.linter.internal.rules.CommonRule24
import io.ralraro.linter.internal.rules.CommonRule25
import io.ralraro.linter.internal.rules.CommonRule26
import io.ralraro.linter.internal.rules.CommonRule27
import io.ralraro.linter.internal.rules.CommonRule28
import io.ralraro.linter.internal.rules.CommonRule29
import io.ralraro.linter.internal.rules.CommonRule30
import io.ralraro.linter.internal.rules.CommonRule31
import io.ralraro.linter.internal.rules.CommonRule32
import io.ralraro.linter.internal.rules.CommonRule33
import io.ralraro.linter.internal.rules.CommonRule34
import io.ralraro.linter.internal.rules.CommonRule35
import io.ralraro.linter.internal.rules.CommonRule36
import io.ralraro.linter.internal.rules.CommonRule37
import io.ralraro.linter.internal.rules.CommonRule38
import io.ralraro.linter.internal.rules.CommonRule39
import io.ralraro.linter.internal.rules.CommonRule40
import io.ralraro.linter.internal.rules.CommonRule41
import io.ralraro.linter.internal.rules.CommonRule42
import io.ralraro.linter.internal.rules.CommonRule43
import io.ralraro.linter.internal.rules.CommonRule44
import io.ralraro.linter.internal.rules.CommonRule45
import io.ralraro.linter.internal.rules.CommonRule46
import io.ralraro.linter.internal.rules.CommonRule48
import io.ralraro.linter.internal.rules.CommonRule49
import io.ralraro.linter.internal.rules.CommonRule50
import io.ralraro.linter.internal.rules.CommonRule51
import io.ralraro.linter.internal.rules.CommonRule52
import io.ralraro.linter.internal.rules.CommonRule54
import io.ralraro.linter.internal.rules.CommonRule55
import io.ralraro.linter.internal.rules.CommonRule56
import io.ralraro.linter.internal.rules.CommonRule57
import io.ralraro.linter.internal.rules.CommonRule58
import io.ralraro.linter.internal.rules.CommonRule59
import io.ralraro.linter.internal.rules.CommonRule60
import io.ralraro.linter.internal.rules.CommonRule61
import io.ralraro.linter.internal.rules.CommonRule62
import io.ralraro.linter.internal.rules.CommonRule63
import io.ralraro.linter.internal.rules.CommonRule64
import io.ralraro.linter.internal.rules.CommonRule67
import io.ralraro.linter.internal.rules.CommonRule68
import io.ralraro.linter.internal.rules.CommonRule69
import io.ralraro.linter.internal.rules.CommonRule70
import io.ralraro.linter.internal.rules.CommonRule71
import io.ralraro.linter.internal.rules.CommonRule72
import io.ralraro.linter.internal.rules.CommonRule73
import io.ralraro.linter.internal.rules.GetRequestBodyDisallowedRule
import io.ralraro.linter.internal.rules.HttpVerbsOrderRule
import io.ralraro.linter.internal.rules.InvalidParameterExamplesRule
import io.ralraro.linter.internal.rules.Oas30Rule00
import io.ralraro.linter.internal.rules.Oas30Rule01
import io.ralraro.linter.internal.rules.Oas31Rule00
import io.ralraro.linter.internal.rules.Oas32Rule00
import io.ralraro.linter.internal.rules.Oas32Rule01
import io.ralraro.linter.internal.rules.Oas32Rule02
import io.ralraro.linter.internal.rules.Oas32Rule03
import io.ralraro.linter.internal.rules.Oas3Rule00
import io.ralraro.linter.internal.rules.Oas3Rule01
import io.ralraro.linter.internal.rules.Oas3Rule03
import io.ralraro.linter.internal.rules.Oas3Rule04
import io.ralraro.linter.internal.rules.Oas3Rule05
import io.ralraro.linter.internal.rules.Oas3Rule06
import io.ralraro.linter.internal.rules.Oas3Rule07
import io.ralraro.linter.internal.rules.Oas3Rule08
import io.ralraro.linter.internal.rules.Oas3Rule09
import io.ralraro.linter.internal.rules.Oas3Rule10
import io.ralraro.linter.internal.rules.Oas3Rule11
import io.ralraro.linter.internal.rules.Oas3Rule12
import io.ralraro.linter.internal.rules.Oas3Rule13
import io.ralraro.linter.internal.rules.Oas3Rule14
import io.ralraro.linter.internal.rules.Oas3Rule15
import io.ralraro.linter.internal.rules.Oas3Rule16
import io.ralraro.linter.internal.rules.Oas3Rule17
import io.ralraro.linter.internal.rules.Oas3Rule18
import io.ralraro.linter.internal.rules.Oas3Rule19
import io.ralraro.linter.internal.rules.Oas3Rule20
import io.ralraro.linter.internal.rules.Oas3Rule21
import io.ralraro.linter.internal.rules.Oas3Rule22
import io.ralraro.linter.internal.rules.Oas3Rule23
import io.ralraro.linter.internal.rules.Oas3Rule24
import io.ralraro.linter.internal.rules.Oas3Rule25
import io.ralraro.linter.internal.rules.Oas3Rule26
import io.ralraro.linter.internal.rules.Oas3Rule27
import io.ralraro.linter.internal.rules.Oas3Rule28
import io.ralraro.linter.internal.rules.Oas3Rule29
import io.ralraro.linter.internal.rules.Oas3Rule30
import io.ralraro.linter.internal.rules.Oas3Rule31
import io.ralraro.linter.internal.rules.Oas3Rule32
import io.ralraro.linter.internal.rules.Oas3Rule34
import io.ralraro.linter.internal.rules.Oas3Rule37
import io.ralraro.linter.internal.rules.Oas3Rule38
import io.ralraro.linter.internal.rules.Oas3Rule39
import io.ralraro.linter.internal.rules.Oas3Rule40
import io.ralraro.linter.internal.rules.Oas3Rule41
import io.ralraro.linter.internal.rules.Oas3Rule42
import io.ralraro.linter.internal.rules.Oas3Rule43
import io.ralraro.linter.internal.rules.Oas3Rule44
import io.ralraro.linter.internal.rules.Oas3Rule45
import io.ralraro.linter.internal.rules.Oas3Rule46
import io.ralraro.linter.internal.rules.Oas3Rule47
import io.ralraro.linter.internal.rules.Oas3Rule48
import io.ralraro.linter.internal.rules.Oas3Rule49
import io.ralraro.linter.internal.rules.Oas3Rule50
import io.ralraro.linter.internal.rules.Oas3Rule51
import io.ralraro.linter.internal.rules.Oas3Rule52
import io.ralraro.linter.internal.rules.Oas3Rule53
import io.ralraro.linter.internal.rules.Oas3Rule54
import io.ralraro.linter.internal.rules.Oas3Rule56
import io.ralraro.linter.internal.rules.Oas3Rule57
import io.ralraro.linter.internal.rules.Oas3Rule58
import io.ralraro.linter.internal.rules.Oas3Rule59
import io.ralraro.linter.internal.rules.Oas3Rule60
import io.ralraro.linter.internal.rules.Oas3Rule61
import io.ralraro.linter.internal.rules.Oas3Rule62
import io.ralraro.linter.internal.rules.Oas3Rule63
import io.ralraro.linter.internal.rules.Oas3Rule64
import io.ralraro.linter.internal.rules.Oas3Rule65
import io.ralraro.linter.internal.rules.Oas3Rule66
import io.ralraro.linter.internal.rules.Oas3Rule67
import io.ralraro.linter.internal.rules.Oas3Rule68
import io.ralraro.linter.internal.rules.Oas3Rule69
import io.ralraro.linter.internal.rules.Oas3Rule70
import io.ralraro.linter.internal.rules.Oas3Rule71
import io.ralraro.linter.internal.rules.Oas3Rule72
import io.ralraro.linter.internal.rules.Oas3Rule73
import io.ralraro.linter.internal.rules.Oas3Rule74
import io.ralraro.linter.internal.rules.Oas3Rule75
import io.ralraro.linter.internal.rules.Oas3Rule76
import io.ralraro.linter.internal.rules.Oas3Rule77
import io.ralraro.linter.internal.rules.Oas3Rule78
import io.ralraro.linter.internal.rules.Oas3Rule79
import io.ralraro.linter.internal.rules.Oas3Rule80
import io.ralraro.linter.internal.rules.Oas3Rule81
import io.ralraro.linter.internal.rules.Oas3Rule82
import io.ralraro.linter.internal.rules.Oas3Rule83
import io.ralraro.linter.internal.rules.Oas3Rule84
import io.ralraro.linter.internal.rules.Oas3Rule85
import io.ralraro.linter.internal.rules.Oas3Rule86
import io.ralraro.linter.internal.rules.Oas3Rule87
import io.ralraro.linter.internal.rules.Oas3Rule88
import io.ralraro.linter.internal.rules.Oas3Rule89
import io.ralraro.linter.internal.rules.Oas3Rule90
import io.ralraro.linter.internal.rules.PathSegmentPluralRule
import io.ralraro.linter.internal.rules.StringParameterPatternRule
import io.ralraro.linter.internal.rules.StringSchemaFormatRule
import io.ralraro.linter.internal.rules.SwaggerRule00
import io.ralraro.linter.internal.rules.SwaggerRule01
import io.ralraro.linter.internal.rules.SwaggerRule02
import io.ralraro.linter.internal.rules.UniqueComponentRule

/**
 * The only state here is the lazy id map. Group membership is fixed in code, so a new rule must go
 * into one of the group lists below. It then reaches every version whose branch includes that
 * group.
 */
internal object RuleRegistry {
    /**
     * This map is built once, on the first findRule call, from all groups together. Kotlin's
     * default lazy is synchronized, so concurrent first calls still build it only once. Because it
     * spans every group, it also holds rules that rulesFor would not apply to a given version.
     */
    private val rulesById: Map<String, Rule> by lazy { buildRuleMap() }

    /**
     * The when is an expression with no else branch, so every SpecVersion value must be listed,
     * and a new version will not compile until it gets a branch. The result keeps group order:
     * common rules first, then the shared OAS 3 group, then the version groups. For OAS3_2 that
     * means four fresh lists joined into one new list.
     */
    fun rulesFor(version: SpecVersion): List<Rule> =
        when (version) {
            // Swagger 2 documents get the common rules plus the three Swagger rules, and none of
            // the OAS 3 groups.
            SpecVersion.OAS2 -> commonRules() + swaggerRules()
            // OAS 3.0 shares oas3CommonRules with 3.1 and 3.2 but takes the 3.0-only group instead
            // of the 3.1 one. oas3CommonRules also contains SwaggerRule00, SwaggerRule01 and
            // SwaggerRule02, so those three run for OAS 3 documents too.
            SpecVersion.OAS3_0 -> commonRules() + oas3CommonRules() + oas30Rules()
            // OAS 3.1 adds the single-rule 3.1 group.
            SpecVersion.OAS3_1 -> commonRules() + oas3CommonRules() + oas31Rules()
            // OAS 3.2 builds on 3.1 by including oas31Rules before the 3.2 group. A rule added to
            // oas31Rules therefore applies to 3.2 as well, whereas one added to oas30Rules does
            // not.
            SpecVersion.OAS3_2 -> commonRules() + oas3CommonRules() + oas31Rules() + oas32Rules()
        }

    /**
     * These rules apply to every version, OAS2 included. The list follows numbered order from
     * CommonRule00 to CommonRule73. The named rules InvalidParameterExamplesRule,
     * HttpVerbsOrderRule, PathSegmentPluralRule, StringParameterPatternRule and
     * StringSchemaFormatRule sit at positions 22, 47, 53, 65 and 66 of that sequence. Each call
     * constructs new instances, so two calls never return the same objects.
     */
    fun commonRules(): List<Rule> =
        listOf(
            CommonRule00(),
            CommonRule01(),
            CommonRule02(),
            CommonRule03(),
            CommonRule04(),
            CommonRule05(),
            CommonRule06(),
            CommonRule07(),
            CommonRule08(),
            CommonRule09(),
            CommonRule10(),
            CommonRule11(),
            CommonRule12(),
            CommonRule13(),
            CommonRule14(),
            CommonRule15(),
            CommonRule16(),
            CommonRule17(),
            CommonRule18(),
            CommonRule19(),
            CommonRule20(),
            CommonRule21(),
            InvalidParameterExamplesRule(),
            CommonRule23(),
            CommonRule24(),
            CommonRule25(),
            CommonRule26(),
            CommonRule27(),
            CommonRule28(),
            CommonRule29(),
            CommonRule30(),
            CommonRule31(),
            CommonRule32(),
            CommonRule33(),
            CommonRule34(),
            CommonRule35(),
            CommonRule36(),
            CommonRule37(),
            CommonRule38(),
            CommonRule39(),
            CommonRule40(),
            CommonRule41(),
            CommonRule42(),
            CommonRule43(),
            CommonRule44(),
            CommonRule45(),
            CommonRule46(),
            HttpVerbsOrderRule(),
            CommonRule48(),
            CommonRule49(),
            CommonRule50(),
            CommonRule51(),
            CommonRule52(),
            PathSegmentPluralRule(),
            CommonRule54(),
            CommonRule55(),
            CommonRule56(),
            CommonRule57(),
            CommonRule58(),
            CommonRule59(),
            CommonRule60(),
            CommonRule61(),
            CommonRule62(),
            CommonRule63(),
            CommonRule64(),
            StringParameterPatternRule(),
            StringSchemaFormatRule(),
            CommonRule67(),
            CommonRule68(),
            CommonRule69(),
            CommonRule70(),
            CommonRule71(),
            CommonRule72(),
            CommonRule73(),
        )

    /**
     * This is the Swagger 2 group. The same three classes are listed again inside oas3CommonRules,
     * so they are not limited to OAS2. In buildRuleMap, for any id that appears in both copies,
     * associateBy keeps the one from oas3CommonRules because it comes later in the concatenation.
     */
    fun swaggerRules(): List<Rule> =
        listOf(
            SwaggerRule00(),
            SwaggerRule01(),
            SwaggerRule02(),
        )

    /**
     * These rules are shared by OAS 3.0, 3.1 and 3.2. The list runs in numbered order from
     * Oas3Rule00 to Oas3Rule90. UniqueComponentRule sits at position 02, SwaggerRule00 at 33,
     * SwaggerRule01 and SwaggerRule02 at 35 and 36, and GetRequestBodyDisallowedRule at 55.
     * Removing a Swagger rule from swaggerRules alone therefore leaves it active for OAS 3
     * documents.
     */
    fun oas3CommonRules(): List<Rule> =
        listOf(
            Oas3Rule00(),
            Oas3Rule01(),
            UniqueComponentRule(),
            Oas3Rule03(),
            Oas3Rule04(),
            Oas3Rule05(),
            Oas3Rule06(),
            Oas3Rule07(),
            Oas3Rule08(),
            Oas3Rule09(),
            Oas3Rule10(),
            Oas3Rule11(),
            Oas3Rule12(),
            Oas3Rule13(),
            Oas3Rule14(),
            Oas3Rule15(),
            Oas3Rule16(),
            Oas3Rule17(),
            Oas3Rule18(),
            Oas3Rule19(),
            Oas3Rule20(),
            Oas3Rule21(),
            Oas3Rule22(),
            Oas3Rule23(),
            Oas3Rule24(),
            Oas3Rule25(),
            Oas3Rule26(),
            Oas3Rule27(),
            Oas3Rule28(),
            Oas3Rule29(),
            Oas3Rule30(),
            Oas3Rule31(),
            Oas3Rule32(),
            SwaggerRule00(),
            Oas3Rule34(),
            SwaggerRule01(),
            SwaggerRule02(),
            Oas3Rule37(),
            Oas3Rule38(),
            Oas3Rule39(),
            Oas3Rule40(),
            Oas3Rule41(),
            Oas3Rule42(),
            Oas3Rule43(),
            Oas3Rule44(),
            Oas3Rule45(),
            Oas3Rule46(),
            Oas3Rule47(),
            Oas3Rule48(),
            Oas3Rule49(),
            Oas3Rule50(),
            Oas3Rule51(),
            Oas3Rule52(),
            Oas3Rule53(),
            Oas3Rule54(),
            GetRequestBodyDisallowedRule(),
            Oas3Rule56(),
            Oas3Rule57(),
            Oas3Rule58(),
            Oas3Rule59(),
            Oas3Rule60(),
            Oas3Rule61(),
            Oas3Rule62(),
            Oas3Rule63(),
            Oas3Rule64(),
            Oas3Rule65(),
            Oas3Rule66(),
            Oas3Rule67(),
            Oas3Rule68(),
            Oas3Rule69(),
            Oas3Rule70(),
            Oas3Rule71(),
            Oas3Rule72(),
            Oas3Rule73(),
            Oas3Rule74(),
            Oas3Rule75(),
            Oas3Rule76(),
            Oas3Rule77(),
            Oas3Rule78(),
            Oas3Rule79(),
            Oas3Rule80(),
            Oas3Rule81(),
            Oas3Rule82(),
            Oas3Rule83(),
            Oas3Rule84(),
            Oas3Rule85(),
            Oas3Rule86(),
            Oas3Rule87(),
            Oas3Rule88(),
            Oas3Rule89(),
            Oas3Rule90(),
        )

    /**
     * This group is reached only for OAS3_0; neither the 3.1 nor the 3.2 branch includes it.
     */
    fun oas30Rules(): List<Rule> =
        listOf(
            Oas30Rule00(),
            Oas30Rule01(),
        )

    /**
     * This group is reached for both OAS3_1 and OAS3_2, since the 3.2 branch also concatenates it.
     */
    fun oas31Rules(): List<Rule> =
        listOf(
            Oas31Rule00(),
        )

    /**
     * This group is reached only for OAS3_2 and is appended last, after the 3.1 group.
     */
    fun oas32Rules(): List<Rule> =
        listOf(
            Oas32Rule00(),
            Oas32Rule01(),
            Oas32Rule02(),
            Oas32Rule03(),
        )

    /**
     * Every group is concatenated once, regardless of version, and each rule is keyed by its id.
     * associateBy keeps the last element for a repeated key, so if two rules report the same id,
     * only the later one is reachable through findRule and the earlier one is dropped without
     * error. For example, an id shared by a common rule and an OAS 3.2 rule resolves to the OAS
     * 3.2 rule.
     */
    private fun buildRuleMap(): Map<String, Rule> =
        (
            commonRules() + swaggerRules() + oas3CommonRules() +
                oas30Rules() + oas31Rules() + oas32Rules()
        ).associateBy { it.id }

    /**
     * Lookup is an exact, case-sensitive match on the id, and an unknown id gives null rather than
     * an exception. The returned rule is the map's own instance, not one from a rulesFor list. It
     * is found even when it would not apply to the spec's version.
     */
    fun findRule(ruleId: String): Rule? = rulesById[ruleId]
}
