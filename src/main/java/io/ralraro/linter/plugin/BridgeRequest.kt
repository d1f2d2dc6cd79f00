/*
 * Holds the parameters of one bridge call: the action, configuration directory and plugin
 * references are required, and every other field defaults to null or an empty list.
 */
package io.ralraro.linter.plugin

/**
 * Being internal, only code in this module can construct it.
 */
internal data class BridgeRequest(
    val action: String,
    val configDirectory: String,
    val pluginReferences: List<String>,
    val openApi: Map<String, Any?>? = null,
    val externalDocuments: List<BridgeExternalDocument> = emptyList(),
    val source: String? = null,
    val version: String? = null,
    val enabledRuleIds: List<String> = emptyList(),
    val enabledPreprocessorIds: List<String> = emptyList(),
    val enabledDecoratorIds: List<String> = emptyList(),
    val configurableRules: List<BridgeConfigurableRule> = emptyList(),
    val assertionName: String? = null,
    val assertionRequests: List<PluginAssertionRequest> = emptyList()
)
