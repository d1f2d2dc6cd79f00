/*
 * Private helpers for pagination rules. One gathers the non-blank query parameters whose names
 * pass a predicate. The name checks for page and page-size can be passed in as that predicate.
 * Another tests a parameter's schema default and minimum.
 */
package io.ralraro.linter.internal.rules

import io.ralraro.linter.internal.core.LintContext
import io.ralraro.linter.internal.core.ParameterRef
import kotlin.math.floor

/**
 * Shared helpers for pagination rules
 */

/**
 * Returns the distinct query parameters with a non-blank value whose name matches the predicate
 */
private fun collectQueryParams(context: LintContext, predicate: (String) -> Boolean): List<ParameterRef> {
    return context.pages.parameters
        .filter { it.value.isNotBlank() }
        .filter { it.parameter.`in` == "query" }
        .filter { predicate(it.parameter.name.orEmpty()) }
        .distinctBy { "${it.location.source.absoluteRef}#${it.location.pointer}" }
}

/**
 * Checks if the parameter's schema has a positive integer default and a minimum of at least 1
 */
private fun hasPositiveIntegerDefault(param: ParameterRef): Boolean {
    val schema = param.parameter.schema ?: return false
    val default = schema.default as? Number ?: return false
    
    val minimum = schema.minimum ?: return false
    val defaultDouble = default.toDouble()
    
    // With default 10 and minimum 1 this is true. Default 2.5 fails the floor test, default 0
    // fails the sign test, and a missing minimum has already returned false.
    return defaultDouble > 0 && defaultDouble == floor(defaultDouble) && minimum.toDouble() >= 1
}

/**
 * Check if a parameter name represents a page parameter
 */
private fun isPageName(name: String): Boolean = name.equals("page", ignoreCase = true)

/**
 * Check if a parameter name represents a page size parameter
 */
private fun isPageSizeName(name: String): Boolean {
    val lower = name.lowercase()
    // Only these two spellings match, in any case, so "page-size" is not a page-size name.
    return lower == "page_size" || lower == "pagesize"
}
