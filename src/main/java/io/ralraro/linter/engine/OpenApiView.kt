/*
 * Exposes an OpenApiDocument as flat lists of path, operation, parameter, tag, server,
 * server-variable and schema entries.
 */
package io.ralraro.linter.engine

import io.ralraro.linter.openapi.OpenApiDocument

interface OpenApiView {
    val document: OpenApiDocument
    fun pathEntries(): List<PathEntry>
    fun operationEntries(): List<OperationEntry>
    fun parameterEntries(): List<ParameterEntry>
    fun tagEntries(): List<TagEntry>
    fun serverEntries(): List<ServerEntry>
    fun serverVariableEntries(): List<ServerVariableEntry>
    fun schemaEntries(): List<SchemaEntry>
}
