/*
 * Lists the kinds of node in an OpenAPI document tree, covering paths, operations, components,
 * servers, headers, links, callbacks, examples and an UNKNOWN kind.
 */
package io.ralraro.linter.openapi

enum class OpenApiAstNodeKind {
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
    UNKNOWN,
}
