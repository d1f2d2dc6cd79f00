/*
 * Enumerates OpenAPI node kinds, from the document root through paths, operations and components
 * down to schemas, examples and server variables, plus UNKNOWN.
 */
package io.ralraro.linter.internal.ast

enum class SpecNodeType {
    DOCUMENT,
    PATHS,
    PATH_ITEM,
    OPERATION,
    PARAMETERS,
    PARAMETER,
    REQUEST_BODY,
    RESPONSES,
    RESPONSE,
    CONTENT,
    MEDIA_TYPE,
    SCHEMA,
    COMPONENTS,
    TAGS,
    SERVERS,
    SERVER,
    SERVER_VARIABLES,
    SERVER_VARIABLE,
    HEADERS,
    HEADER,
    LINKS,
    LINK,
    CALLBACKS,
    CALLBACK,
    EXAMPLES,
    EXAMPLE,
    INFO,
    UNKNOWN
}
