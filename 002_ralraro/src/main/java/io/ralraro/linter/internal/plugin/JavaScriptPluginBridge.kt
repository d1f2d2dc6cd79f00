/*
 * Maps a configured rule to its bridge record, taking id, severity, message and options from the
 * rule's config.
 */
package io.ralraro.linter.internal.plugin

import io.ralraro.linter.internal.rules.ConfigurableRule

/**
 * The caller's index becomes declarationOrder, and severity is sent as its name string.
 */
private fun bridgeRule(
    index: Int,
    configurableRule: ConfigurableRule,
): BridgeConfigurableRule =
    BridgeConfigurableRule(
        ruleId = configurableRule.ruleId(),
        severity = configurableRule.config().severity.name,
        message = configurableRule.config().message,
        options = configurableRule.config().options,
        declarationOrder = index,
        // Number of entries in the rule's "when" option, or 0 when it is absent or not a list
        whenDepth = (configurableRule.config().options["when"] as? List<*>)?.size ?: 0,
    )
