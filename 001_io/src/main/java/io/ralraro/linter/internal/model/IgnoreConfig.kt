/*
 * Aliases three levels of string-keyed maps ending in string lists, where every level may be null.
 */
package io.ralraro.linter.internal.model

typealias IgnoreConfig = Map<String, Map<String, Map<String, List<String>?>?>?>
