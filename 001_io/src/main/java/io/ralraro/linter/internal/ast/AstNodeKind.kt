/*
 * Labels for OpenAPI tree nodes carried in OpenApiAstVisitContext.kind, mostly in container and
 * member pairs such as RESPONSES and RESPONSE.
 */
package io.ralraro.linter.internal.ast

enum class AstNodeKind {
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
