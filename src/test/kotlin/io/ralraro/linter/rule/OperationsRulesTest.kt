/*
 * Checks the built-in path, operation, parameter, server, tag, security and response rules against
 * small inline OpenAPI and Swagger documents. Each test builds a spec with oas or swagger, runs
 * rules by id through problems, or runs one rule with YAML options through withOptions. It then
 * compares the reported pointers, messages or rule ids as ordered lists. Because these expected
 * lists fix both which nodes each rule flags and the order in which problems come out, a change in
 * traversal order fails a test even when the same nodes are still found.
 */
package io.ralraro.linter.rule

import io.ralraro.linter.model.LintProblem
import kotlin.test.assertEquals
import org.junit.jupiter.api.Test

class OperationsRulesTest {
    /**
     * Puts a minimal header with the given version in front of the body. trimIndent removes the
     * raw string's shared indent, so the body's YAML nesting starts at column zero. Each body
     * supplies its own paths.
     */
    private fun oas(body: String, version: String = "3.0.3") = "openapi: $version\ninfo: {title: t, version: '1'}\n" + body.trimIndent()
    private fun swagger(body: String) = "swagger: '2.0'\ninfo: {title: t, version: '1'}\n" + body.trimIndent()

    private fun List<LintProblem>.messages() = map { it.message }

    @Test
    fun `array parameters need style and explode, optionally only for some locations`() {
        val spec = oas("""
            paths:
              /a:
                parameters:
                  - {name: p, in: query, schema: {type: array}, style: form}
                get:
                  parameters:
                    - {name: h, in: header, schema: {type: array}, explode: true}
                    - {name: ok, in: query, schema: {type: array}, style: form, explode: false}
                    - {name: s, in: query, schema: {type: string}}
                  responses: {'200': {description: ok}}
            components:
              parameters:
                C: {name: c, in: query, schema: {items: {type: string}}}
        """)
        val all = problems(spec, "array-parameter-serialization")
        // C counts as an array through items alone. p has style but no explode, and h has explode
        // but no style. ok has both, and s is not an array. Components come first, then path-level
        // parameters, then operation parameters. In each pointer, ~1 is the JSON Pointer escape
        // for a slash.
        assertEquals(listOf("#/components/parameters/C", "#/paths/~1a/parameters/0", "#/paths/~1a/get/parameters/0"), all.pointers())
        assertEquals("Parameter `c` should have `style` and `explode ` fields", all[0].message)
        // Limiting the rule to query locations drops the header h. The query parameters C and p
        // are still reported.
        val queryOnly = withOptions(spec, "array-parameter-serialization", "in: [query]")
        assertEquals(listOf("#/components/parameters/C", "#/paths/~1a/parameters/0"), queryOnly.pointers())
    }

    @Test
    fun `boolean parameters need a prefix from the defaults or the option`() {
        val spec = oas("""
            paths:
              /a:
                get:
                  parameters:
                    - {name: isActive, in: query, schema: {type: boolean}}
                    - {name: isactive, in: query, schema: {type: boolean}}
                    - {name: canEdit, in: query, schema: {type: boolean}}
                    - {name: flag, in: query, schema: {type: string}}
                    - {in: query, schema: {type: boolean}}
                  responses: {'200': {description: ok}}
        """)
        val defaults = problems(spec, "boolean-parameter-prefixes")
        // The default prefixes are is and has. isactive fails even though it starts with is, while
        // isActive passes, so a lowercase continuation does not count as a prefix. canEdit fails.
        // The string parameter flag and the nameless parameter are not reported. Each report
        // points at the name field.
        assertEquals(listOf("#/paths/~1a/get/parameters/1/name", "#/paths/~1a/get/parameters/2/name"), defaults.pointers())
        assertEquals("Boolean parameter `isactive` should have `is` or `has` prefix.", defaults[0].message)
        // With can added, canEdit passes and only isactive is left. The message lists the prefixes
        // with commas and puts "or" before the last one.
        val three = withOptions(spec, "boolean-parameter-prefixes", "prefixes: [can, is, has]")
        assertEquals(listOf("Boolean parameter `isactive` should have `can`, `is` or `has` prefix."), three.messages())
        val one = withOptions(spec, "boolean-parameter-prefixes", "prefixes: [can]")
        // With can as the only prefix, isActive and isactive both fail, and canEdit passes.
        assertEquals(listOf("#/paths/~1a/get/parameters/0/name", "#/paths/~1a/get/parameters/1/name"), one.pointers())
        assertEquals("Boolean parameter `isActive` should have `can` prefix.", one[0].message)
    }

    @Test
    fun `a failure under a referenced parameter is reported at the component`() {
        val spec = oas("""
            paths: {/a: {get: {parameters: [{${'$'}ref: '#/components/parameters/F'}], responses: {'200': {description: ok}}}}}
            components: {parameters: {F: {name: flag, in: query, schema: {type: boolean}}}}
        """)
        // The same pointer is expected twice. The parameter is reached through the $ref from the
        // operation and again under components, and both reports land on the component's own name
        // field.
        assertEquals(listOf("#/components/parameters/F/name", "#/components/parameters/F/name"), problems(spec, "boolean-parameter-prefixes").pointers())
    }

    @Test
    fun `info needs contact and license, and the license a url or identifier by version`() {
        val bare = problems(oas("paths: {}"), "info-contact", "info-license", "info-license-strict")
        // When info is bare, info-contact points at the absent contact node and info-license
        // points at info itself. info-license-strict reports nothing when there is no license at
        // all.
        assertEquals(listOf("info-contact" to "#/info/contact", "info-license" to "#/info"), bare.map { it.ruleId to it.location.first().pointer })
        val full = "info: {title: t, version: '1', contact: {name: c}, license: {name: MIT, identifier: MIT}}\npaths: {}"
        val v30 = problems("openapi: 3.0.3\n$full", "info-contact", "info-license", "info-license-strict")
        // Under 3.0.3, an identifier does not replace url, so the strict rule still asks for url.
        assertEquals(listOf("License object should contain `url` field."), v30.messages())
        assertEquals(listOf("#/info/license"), v30.pointers())
        // Under 3.1.0, an identifier alone satisfies the strict rule.
        assertEquals(emptyList(), problems("openapi: 3.1.0\n$full", "info-license-strict"))
        val blank = "info: {title: t, version: '1', license: {name: MIT, url: ' '}}\npaths: {}"
        // A url that is only a space counts as missing. Under 3.1.0 the message names both url and
        // identifier, while under Swagger 2.0 it names url only.
        assertEquals(listOf("License object should contain one of the fields: `url`, `identifier`."), problems("openapi: 3.1.0\n$blank", "info-license-strict").messages())
        assertEquals(listOf("License object should contain `url` field."), problems("swagger: '2.0'\n$blank", "info-license-strict").messages())
        val withUrl = "info: {title: t, version: '1', license: {name: MIT, url: 'https://l.io'}}\npaths: {}"
        assertEquals(emptyList(), problems("swagger: '2.0'\n$withUrl", "info-license-strict"))
        val refInfo = "openapi: 3.0.3\ninfo: {${'$'}ref: '#/x-info'}\nx-info: {title: t, version: '1'}\npaths: {}"
        // An info object given only as a $ref produces no report from either rule, even though the
        // object it points to has no contact or license.
        assertEquals(emptyList(), problems(refInfo, "info-contact", "info-license"))
    }

    @Test
    fun `paths must be unambiguous, not identical and without trailing slash`() {
        val spec = oas("""
            paths:
              /:  {}
              /a/{x}: {}
              /{y}/b: {}
              /a/me: {}
              /a/{x}/c: {}
              /a/{z}: {}
              /a/{w}: {}
              /c/: {}
        """)
        val ambiguous = problems(spec, "no-ambiguous-paths")
        // Each path is reported at most once, at the later path of a clashing pair. /{y}/b clashes
        // with /a/{x} because both match /a/b. /a/{z} and /a/{w} clash with /a/{x}. /a/me is not
        // reported, so a literal segment facing a parameter in only one position is not ambiguous.
        assertEquals(listOf("#/paths/~1{y}~1b", "#/paths/~1a~1{z}", "#/paths/~1a~1{w}"), ambiguous.pointers())
        assertEquals("Paths should resolve unambiguously. Found two ambiguous paths: `/a/{x}` and `/{y}/b`.", ambiguous[0].message)
        val identical = problems(spec, "no-identical-paths")
        assertEquals(listOf("#/paths/~1a~1{z}", "#/paths/~1a~1{w}"), identical.pointers())
        // Once parameter names are ignored, /a/{z} and /a/{w} both equal /a/{x}. The second
        // message names /a/{x}, the first path seen, and not /a/{z}.
        assertEquals("The path already exists which differs only by path parameter name(s): `/a/{x}` and `/a/{w}`.", identical[1].message)
        val slash = problems(spec, "no-path-trailing-slash")
        // Only /c/ is reported. The root path / is left alone.
        assertEquals(listOf("`/c/` should not have a trailing slash."), slash.messages())
        assertEquals(listOf("#/paths/~1c~1"), slash.pointers())
    }

    @Test
    fun `duplicated tag names, tag descriptions and tag order`() {
        val spec = oas("""
            paths: {}
            tags:
              - {name: b, description: d}
              - {description: no name}
              - {description: no name}
              - {name: a, description: ' '}
              - {name: b}
        """)
        val duplicated = problems(spec, "no-duplicated-tag-names")
        // The second b at index 4 is the duplicate, and the first b is not reported. The two
        // nameless tags are not treated as duplicates of each other.
        assertEquals(listOf("#/tags/4"), duplicated.pointers())
        assertEquals("Duplicate tag name found: 'b'.", duplicated[0].message)
        // Tag 3 has a description of only a space, and tag 4 has none. The nameless tags have
        // descriptions and pass.
        assertEquals(listOf("#/tags/3", "#/tags/4"), problems(spec, "tag-description").pointers())
        // Among the named tags, b comes before a. The report lands on the earlier tag of that
        // pair, and the later a then b is in order.
        assertEquals(listOf("#/tags/0"), problems(spec, "tags-alphabetical").pointers())
        val sorted = oas("paths: {}\ntags: [{name: a, description: d}, {name: b, description: d}]")
        assertEquals(emptyList(), problems(sorted, "tags-alphabetical", "tag-description", "no-duplicated-tag-names"))
    }

    @Test
    fun `servers must be present, non-empty, real and without trailing slash`() {
        val missing = problems(oas("paths: {}"), "no-empty-servers")
        assertEquals(listOf("Servers must be present."), missing.messages())
        // With no servers key at all, the report points at the openapi field.
        assertEquals(listOf("#/openapi"), missing.pointers())
        // An empty list and null both count as present but empty, and each is reported at servers
        // itself.
        for (value in listOf("[]", "null")) {
            val empty = problems(oas("servers: $value\npaths: {}"), "no-empty-servers")
            assertEquals(listOf("Servers must be a non-empty array."), empty.messages())
            assertEquals(listOf("#/servers"), empty.pointers())
        }
        val spec = oas("""
            servers:
              - url: 'http://localhost:8080'
              - url: 'https://API.Example.COM/'
              - url: 'https://myexample.com'
              - url: /v1/
              - url: /
              - description: no url
            paths: {}
        """)
        // The entry with no url does not make the list empty.
        assertEquals(emptyList(), problems(spec, "no-empty-servers"))
        // localhost and the mixed-case example host are flagged. myexample.com is not, so the
        // check ignores case and is not a plain substring match.
        assertEquals(listOf("#/servers/0/url", "#/servers/1/url"), problems(spec, "no-server-example.com").pointers())
        // /v1/ is flagged, but the bare / is not.
        assertEquals(listOf("#/servers/1/url", "#/servers/3/url"), problems(spec, "no-server-trailing-slash").pointers())
    }

    @Test
    fun `server variables need a non-empty enum holding the default and must match the url`() {
        val spec = oas("""
            servers:
              - url: 'https://{host}/{v}/{v}'
                variables:
                  host: {default: h}
                  a: {default: x, enum: []}
                  b: {default: y, enum: [x]}
                  c: {default: z}
                  d: {default: x, enum: [x]}
                  e: {default: x, enum: x}
            paths: {}
        """)
        val enums = problems(spec, "no-server-variables-empty-enum")
        val empty = "Server variable with `enum` must be a non-empty array."
        val noDefault = "Server variable define `enum` and `default`. `enum` must include default value"
        // host and c have no enum, and d is valid, so none of them is reported. a with an empty
        // enum and e with a non-array enum each get both messages, because such an enum cannot
        // hold the default. b gets only the default message. Every report points at servers rather
        // than at the variable.
        assertEquals(listOf(empty, noDefault, noDefault, empty, noDefault), enums.messages())
        assertEquals(List(5) { "#/servers" }, enums.pointers())
        val undefined = problems(spec, "no-undefined-server-variable")
        assertEquals("The `v` variable is not defined in the `variables` objects.", undefined[0].message)
        assertEquals("The `a` variable is not used in the server's `url` field.", undefined[1].message)
        // v is used twice in the url but never defined, which gives one report at the url. After
        // that, each defined variable other than host is reported as unused, in declaration order.
        assertEquals(listOf("#/servers/0/url") + listOf("a", "b", "c", "d", "e").map { "#/servers/0/variables/$it" }, undefined.pointers())
    }

    @Test
    fun `operations need 2xx and 4xx responses`() {
        val spec = oas("""
            paths:
              /a:
                get: {responses: {'404': {description: e}, default: {description: e}}}
                post: {responses: {'200': {description: ok}, default: {description: e}}}
                put: {responses: {'201': {description: ok}, '4XX': {description: e}}}
                delete: {responses: {}}
        """)
        val twoXx = problems(spec, "operation-2xx-response")
        // get has only 404 and default, so it is reported. delete, with an empty responses map, is
        // not reported by this rule.
        assertEquals(listOf("#/paths/~1a/get/responses"), twoXx.pointers())
        assertEquals("Operation must have at least one `2XX` response.", twoXx[0].message)
        val fourXx = problems(spec, "operation-4xx-response")
        // default does not count as a 4xx response, while the 4XX range key does. This time the
        // empty responses of delete are reported.
        assertEquals(listOf("#/paths/~1a/post/responses", "#/paths/~1a/delete/responses"), fourXx.pointers())
    }

    @Test
    fun `4xx responses need an RFC 7807 problem body`() {
        val spec = oas("""
            paths:
              /a:
                get:
                  responses:
                    '200': {description: ok}
                    '404': {description: e, content: {application/json: {schema: {type: object}}}}
                    '400': {description: e, content: {application/problem+json: {}}}
                    '4XX':
                      description: e
                      content: {application/problem+json: {schema: {type: string, properties: {type: {}}}}}
                    '422':
                      description: e
                      content: {application/problem+json: {schema: {type: object, properties: {title: {}}}}}
                    '409':
                      description: e
                      content: {application/problem+json: {schema: {type: object, properties: {type: {}, title: {}}}}}
        """)
        val found = problems(spec, "operation-4xx-problem-details-rfc7807")
        val base = "#/paths/~1a/get/responses/"
        val schema = "/content/application~1problem+json/schema"
        // 200 is ignored. 404 has the wrong media type, so it is reported at the response. 400 has
        // no schema and is reported at the absent schema node. The 4XX schema is a string, but its
        // properties are still checked, so title is reported missing while type is present. 422
        // lacks type, and 409 passes.
        assertEquals(listOf(
            "${base}404" to "Response `4xx` must have content-type `application/problem+json`.",
            "${base}400$schema" to "Problem response must define a schema.",
            "${base}4XX$schema/type" to "Problem response schema should be an object.",
            "${base}4XX$schema/properties" to "Problem response object must contain a `title` property.",
            "${base}422$schema/properties" to "Problem response object must contain a `type` property.",
        ), found.map { it.location.first().pointer to it.message })
    }

    @Test
    fun `operations need description, summary and a non-blank operationId except in callbacks`() {
        val spec = oas("""
            paths:
              /a:
                get: {operationId: a, summary: s, description: d, responses: {'200': {description: ok}}}
                post:
                  operationId: ' '
                  summary: ' '
                  description: ' '
                  responses: {'200': {description: ok}}
                  callbacks:
                    cb:
                      '{${'$'}request.body#/url}':
                        post: {summary: s, description: d, responses: {'200': {description: ok}}}
                put: {responses: {'200': {description: ok}}}
        """)
        // post has blank values and put has none at all. Both are reported at the field, even
        // where the field is absent. The callback operation has no operationId and is not
        // reported.
        for ((rule, field) in listOf("operation-description" to "description", "operation-summary" to "summary", "operation-operationId" to "operationId")) {
            val found = problems(spec, rule)
            assertEquals(listOf("#/paths/~1a/post/$field", "#/paths/~1a/put/$field"), found.pointers(), rule)
        }
    }

    @Test
    fun `schema properties named like methods are no operations`() {
        val spec = oas("""
            paths: {}
            components: {schemas: {X: {properties: {get: {type: string}, query: {type: string}}}}}
        """)
        // get and query here are property names under a schema, not operations under a path, so no
        // summary is expected.
        assertEquals(emptyList(), problems(spec, "operation-summary"))
    }

    @Test
    fun `operationIds must be unique and url safe`() {
        val spec = oas("""
            paths:
              /a:
                get: {operationId: dup, responses: {'200': {description: ok}}}
                post: {operationId: 'get user', responses: {'200': {description: ok}}}
                put: {operationId: dup, responses: {'200': {description: ok}}}
                delete: {operationId: dup, responses: {'200': {description: ok}}}
                patch: {operationId: '', responses: {'200': {description: ok}}}
              /b:
                get: {operationId: '', responses: {'200': {description: ok}}}
        """)
        val unique = problems(spec, "operation-operationId-unique")
        // The first dup on get is not reported, but every later repeat is. The empty operationIds
        // on patch and on /b get are not counted as duplicates.
        assertEquals(listOf("#/paths/~1a/put/operationId", "#/paths/~1a/delete/operationId"), unique.pointers())
        assertEquals("Every operation must have a unique `operationId`.", unique[0].message)
        // Only the id containing a space is reported. Empty ids are not flagged as unsafe.
        assertEquals(listOf("#/paths/~1a/post/operationId"), problems(spec, "operation-operationId-url-safe").pointers())
    }

    @Test
    fun `parameters must be unique per path item and per operation`() {
        val spec = oas("""
            paths:
              /a/{id}:
                parameters:
                  - {name: id, in: path, required: true, schema: {type: string}}
                  - {name: id, in: path, required: true, schema: {type: string}}
                  - {name: id, in: query, schema: {type: string}}
                get:
                  parameters:
                    - {name: id, in: path, required: true, schema: {type: string}}
                    - {name: q, in: query, schema: {type: string}}
                    - {name: q, in: query, schema: {type: string}}
                    - {name: q, in: query, schema: {type: string}}
                    - {name: n, schema: {type: string}}
                    - {name: n, schema: {type: string}}
                  responses: {'200': {description: ok}}
        """)
        val found = problems(spec, "operation-parameters-unique")
        // Path-level repeats are reported at the path item and operation-level repeats at the
        // operation's parameters. Each repeated pair is reported once however often it appears, as
        // with the three q entries. The query id differs from the path id by location. The
        // operation's own path id does not clash with the path-level one, and the two n entries
        // without in are not reported.
        assertEquals(listOf("#/paths/~1a~1{id}", "#/paths/~1a~1{id}/get/parameters"), found.pointers())
        assertEquals(listOf(
            "Paths must have unique `name` + `in` parameters. Repeats of `in:path` + `name:id`.",
            "Operations must have unique `name` + `in` parameters. Repeats of `in:query` + `name:q`.",
        ), found.messages())
    }

    @Test
    fun `operations need exactly one declared tag`() {
        val spec = oas("""
            paths:
              /a:
                get: {tags: [a], responses: {'200': {description: ok}}}
                post: {tags: [a, b], responses: {'200': {description: ok}}}
                put: {tags: [], responses: {'200': {description: ok}}}
                delete: {responses: {'200': {description: ok}}}
                patch: {tags: ['', c], responses: {'200': {description: ok}}}
            tags: [{name: a}, {name: ' '}]
        """)
        // Both post and patch have two entries, and the empty string counts as one of them. put
        // with an empty list is left to the other rule.
        assertEquals(listOf("#/paths/~1a/post/tags", "#/paths/~1a/patch/tags"), problems(spec, "operation-singular-tag").pointers())
        val defined = problems(spec, "operation-tag-defined")
        // Operations with missing or empty tags are expected before operations with undeclared
        // tags, whatever the document order. The empty tag on patch is not reported as undeclared.
        assertEquals(listOf(
            "#/paths/~1a/put" to "Operation tags should be defined",
            "#/paths/~1a/delete" to "Operation tags should be defined",
            "#/paths/~1a/post" to "Operation tag 'b' must be declared in the top-level tags list.",
            "#/paths/~1a/patch" to "Operation tag 'c' must be declared in the top-level tags list.",
        ), defined.map { it.location.first().pointer to it.message })
    }

    @Test
    fun `parameters need a non-blank description`() {
        val spec = oas("""
            components:
              parameters:
                Ok: {name: ok, in: query, description: d, schema: {type: string}}
                Bare: {name: bare, in: query, schema: {type: string}}
            paths:
              /a:
                get:
                  parameters:
                    - {name: m, in: query, schema: {type: string}}
                    - {name: b, in: query, description: ' ', schema: {type: string}}
                    - {name: n, in: query, description: 5, schema: {type: string}}
                    - {${'$'}ref: '#/components/parameters/Ok'}
                  responses: {'200': {description: ok}}
        """)
        val found = problems(spec, "parameter-description")
        // The numeric description 5 is not reported. The $ref to Ok passes. Bare is reported after
        // the operation's parameters even though components come before paths in this YAML.
        assertEquals(listOf(
            "#/paths/~1a/get/parameters/0" to "Parameter object description must be present.",
            "#/paths/~1a/get/parameters/1" to "Parameter object description must be non-empty string.",
            "#/components/parameters/Bare" to "Parameter object description must be present.",
        ), found.map { it.location.first().pointer to it.message })
    }

    @Test
    fun `path templates must be non-empty, without query and in kebab case`() {
        val spec = oas("""
            paths:
              /a/{}: {}
              /a/{ }/b: {}
              /items?limit=10: {}
              /userProfiles/{id}: {}
              /user-profiles/{userId}/v1.0: {}
        """)
        val empty = problems(spec, "path-declaration-must-exist")
        // {} is reported, but the braces holding a space in /a/{ }/b are not.
        assertEquals(listOf("#/paths/~1a~1{}"), empty.pointers())
        assertEquals("Path parameter declarations must be non-empty. `{}` is invalid.", empty[0].message)
        assertEquals(listOf("#/paths/~1items?limit=10"), problems(spec, "path-not-include-query").pointers())
        val kebab = problems(spec, "paths-kebab-case")
        // /a/{ }/b and /user-profiles/{userId}/v1.0 pass, so neither a camelCase parameter name
        // nor a dot in a segment breaks kebab case here.
        assertEquals(listOf("`/a/{}` does not use kebab-case.", "`/items?limit=10` does not use kebab-case.", "`/userProfiles/{id}` does not use kebab-case."), kebab.messages())
    }

    @Test
    fun `http verbs are kept out of paths and ordered under a path`() {
        val spec = oas("""
            paths:
              /budgets: {}
              /users/{postId}: {}
              /getUsers:
                post: {responses: {'200': {description: ok}}}
                get: {responses: {'200': {description: ok}}}
              /b:
                get: {responses: {'200': {description: ok}}}
                post: {responses: {'200': {description: ok}}}
                put: {responses: {'200': {description: ok}}}
        """)
        val substrings = problems(spec, "no-http-verbs-in-paths")
        // By default, get inside budgets counts as a verb, and the message names only get for
        // /getUsers. /users/{postId} is not reported, even though post appears inside the braces.
        assertEquals(listOf("path `/budgets` should not contain http verb get", "path `/getUsers` should not contain http verb get"), substrings.messages())
        assertEquals(listOf("#/paths/~1budgets", "#/paths/~1getUsers"), substrings.pointers())
        // When names are split into words, budgets no longer contains the word get, and only
        // getUsers is left.
        assertEquals(listOf("#/paths/~1getUsers"), withOptions(spec, "no-http-verbs-in-paths", "splitIntoWords: true").pointers())
        val order = problems(spec, "path-http-verbs-order")
        // The default order puts get before post, so the report lands on the get that follows
        // post.
        assertEquals(listOf("#/paths/~1getUsers/get"), order.pointers())
        assertEquals("Operation http verbs must be ordered.", order[0].message)
        // With post before get, /b is reported at post, and put is not reported although it is not
        // in the list.
        assertEquals(listOf("#/paths/~1b/post"), withOptions(spec, "path-http-verbs-order", "order: [post, get]").pointers())
    }

    @Test
    fun `path parameters must be declared and used, under both rule ids`() {
        val spec = oas("""
            paths:
              /a/{id}/{x}:
                parameters:
                  - {name: id, in: path, required: true, schema: {type: string}}
                get:
                  parameters:
                    - {name: x, in: path, required: true, schema: {type: string}}
                    - {name: y, in: path, required: true, schema: {type: string}}
                    - {name: q, in: query, schema: {type: string}}
                  responses: {'200': {description: ok}}
                post: {responses: {'200': {description: ok}}}
              /b:
                get: {responses: {'200': {description: ok}}}
        """)
        for (rule in listOf("path-parameters-defined", "path-params-defined")) {
            val found = problems(spec, rule)
            // y is declared but not in the path, so it is reported at its name. post gets id from
            // the path-level list but has no x. get has both. The second message shows the
            // parameter in braces.
            assertEquals(listOf(
                "#/paths/~1a~1{id}~1{x}/get/parameters/1/name" to "Path parameter `y` is not used in the path `/a/{id}/{x}`.",
                "#/paths/~1a~1{id}~1{x}/post/parameters" to "The operation does not define the path parameter `{x}` expected by path `/a/{id}/{x}`.",
            ), found.map { it.location.first().pointer to it.message }, rule)
        }
    }

    @Test
    fun `path segments should be plural unless ignored or excepted`() {
        val spec = oas("""
            paths:
              /users/{id}/profile: {}
              /people/x/123: {}
              /health/users/profile: {}
        """)
        val found = problems(spec, "path-segment-plural")
        // Each path gives at most one report, for its first singular segment: the third path names
        // health even though profile is singular too. people, x and 123 are not reported.
        assertEquals(listOf("path segment `profile` should be plural.", "path segment `health` should be plural."), found.messages())
        assertEquals(listOf("#/paths/~1users~1{id}~1profile", "#/paths/~1health~1users~1profile"), found.pointers())
        // Ignoring the last segment removes profile, and the exception removes health.
        assertEquals(emptyList(), withOptions(spec, "path-segment-plural", "ignoreLastPathSegment: true", "exceptions: [health]"))
    }

    @Test
    fun `request and response mime types must be allowed`() {
        val spec = oas("""
            paths:
              /a:
                post:
                  parameters:
                    - {name: p, in: query, content: {text/csv: {}}}
                  requestBody: {content: {text/plain: {}, application/json: {}}}
                  responses: {'200': {description: ok, content: {text/html: {}, application/json: {}}}}
                  callbacks:
                    cb:
                      '{${'$'}request.body#/url}':
                        post:
                          requestBody: {content: {text/xml: {}}}
                          responses: {'200': {description: ok, content: {text/yaml: {}}}}
        """, "3.1.0") + "\nwebhooks:\n  w:\n    post:\n      requestBody: {content: {text/md: {}}}\n      responses: {'200': {description: ok, content: {text/rtf: {}}}}"
        val allowed = "allowedValues: [application/json]"
        // Without allowedValues, neither rule reports anything.
        assertEquals(emptyList(), problems(spec, "request-mime-type", "response-mime-type"))
        val post = "#/paths/~1a/post"
        // Only the slash is escaped in the callback key's pointer segment. The braces and # stay
        // as they are.
        val cb = "$post/callbacks/cb/{${'$'}request.body#~1url}/post"
        val request = withOptions(spec, "request-mime-type", allowed)
        // In callbacks and webhooks the API sends the request and receives the response, so their
        // responses count as requests here, and their request bodies count as responses below.
        assertEquals(listOf("Mime type \"text/csv\" is not allowed", "Mime type \"text/plain\" is not allowed", "Mime type \"text/yaml\" is not allowed", "Mime type \"text/rtf\" is not allowed"), request.messages())
        assertEquals(listOf("$post/parameters/0/content/text~1csv", "$post/requestBody/content/text~1plain", "$cb/responses/200/content/text~1yaml", "#/webhooks/w/post/responses/200/content/text~1rtf"), request.pointers())
        val response = withOptions(spec, "response-mime-type", allowed)
        assertEquals(listOf("$post/responses/200/content/text~1html", "$cb/requestBody/content/text~1xml", "#/webhooks/w/post/requestBody/content/text~1md"), response.pointers())
        val v2 = swagger("""
            consumes: [application/json, text/plain]
            produces: [text/html]
            paths:
              /a:
                post:
                  consumes: [text/xml, application/json]
                  produces: [application/json, 5, text/csv]
                  responses: {'200': {description: ok}}
        """)
        val request2 = withOptions(v2, "request-mime-type", allowed)
        // The non-string 5 in produces is not reported. Root-level lists and operation-level lists
        // are each checked by index.
        assertEquals(listOf("#/consumes/1", "$post/consumes/0"), request2.pointers())
        assertEquals("Mime type \"text/plain\" is not allowed", request2[0].message)
        assertEquals(listOf("#/produces/0", "$post/produces/2"), withOptions(v2, "response-mime-type", allowed).pointers())
    }

    @Test
    fun `responses must contain the headers and properties configured for their status`() {
        val spec = oas("""
            paths:
              /a:
                get:
                  responses:
                    '200':
                      description: ok
                      content: {application/json: {schema: {type: object, properties: {name: {}}}}}
                    '201':
                      description: ok
                      headers: {x-id: {schema: {type: string}}}
                      content: {application/json: {schema: {type: object, properties: {id: {}}}}}
                    '202':
                      description: ok
                      content: {application/json: {schema: {type: array}}}
                    '204':
                      description: ok
                      content: {application/json: {schema: {type: object}}}
        """)
        val headers = withOptions(spec, "response-contains-header", "names: {'201': [X-Id], '2XX': [X-Rate]}")
        val base = "#/paths/~1a/get/responses/"
        // 201 matches its own key, which wins over 2XX, so it is not asked for X-Rate, and its
        // x-id header satisfies X-Id despite the different case. 200, 202 and 204 lack X-Rate and
        // are reported at the absent headers node.
        assertEquals(listOf("${base}200/headers", "${base}202/headers", "${base}204/headers"), headers.pointers())
        assertEquals("Response object must contain a \"X-Rate\" header.", headers[0].message)
        val properties = withOptions(spec, "response-contains-property", "names: {'201': [id], '2XX': [id]}")
        // Only 200 is reported, because its object schema has name but no id. The array schema of
        // 202 and the property-less object of 204 are not reported.
        assertEquals(listOf("${base}200/content/application~1json/schema/properties"), properties.pointers())
        assertEquals("Response object must contain a top-level \"id\" property.", properties[0].message)
        val v2 = swagger("produces: [application/json]\npaths:\n  /a:\n    get:\n      responses:\n        '200': {description: ok, schema: {type: object}}")
        // In Swagger 2.0 the schema sits directly on the response, and an object without
        // properties is reported.
        assertEquals(listOf("Response object must contain a top-level \"id\" property."), withOptions(v2, "response-contains-property", "names: {'200': [id]}").messages())
    }

    @Test
    fun `security schemes used must be defined and every operation secured or excepted`() {
        val spec = oas("""
            components: {securitySchemes: {k: {type: http, scheme: basic}}}
            paths:
              /a:
                get: {security: [{k: []}, {other: []}], responses: {'200': {description: ok}}}
                post: {security: [], responses: {'200': {description: ok}}}
                put: {responses: {'200': {description: ok}}}
              /b:
                get: {responses: {'200': {description: ok}}}
              /c:
                get: {responses: {'200': {description: ok}}}
                post: {responses: {'200': {description: ok}}}
        """)
        val found = withOptions(spec, "security-defined", "exceptions: [{path: /b}, {path: /c, methods: [GET]}]")
        // An empty security list on post counts as defined. /b is excepted entirely and /c only
        // for GET, which matches the lowercase get, so /c post is still reported. An unknown
        // scheme is reported at its own key inside the requirement.
        assertEquals(listOf(
            "#/paths/~1a/get/security/1/other" to "There is no `other` security scheme defined.",
            "#/paths/~1a/put" to "Every operation should have security defined on it or on the root level.",
            "#/paths/~1c/post" to "Every operation should have security defined on it or on the root level.",
        ), found.map { it.location.first().pointer to it.message })
        val rootEmpty = oas("security: []\npaths:\n  /a:\n    get: {responses: {'200': {description: ok}}}")
        // An empty root security list covers every operation that has none of its own.
        assertEquals(emptyList(), problems(rootEmpty, "security-defined"))
        val v2 = swagger("""
            securityDefinitions: {k: {type: basic}}
            security: [{k: []}, {missing: []}]
            paths:
              /a:
                get: {responses: {'200': {description: ok}}}
        """)
        // The operation inherits the root requirement and is not reported. Only the unknown root
        // scheme is.
        assertEquals(listOf("#/security/1/missing"), problems(v2, "security-defined").pointers())
    }

    @Test
    fun `querystring parameters in 3_2 are single and not mixed with query`() {
        val body = """
            paths:
              /a:
                parameters:
                  - {name: qs, in: querystring, content: {application/json: {}}}
                get:
                  parameters:
                    - {name: x, in: query, schema: {type: string}}
                  responses: {'200': {description: ok}}
              /b:
                get:
                  parameters:
                    - {name: q1, in: querystring, content: {application/json: {}}}
                    - {name: q2, in: querystring, content: {application/json: {}}}
                  responses: {'200': {description: ok}}
        """
        val found = problems(oas(body, "3.2.0"), "spec-querystring-parameters")
        // For /a, the operation's query parameter is reported before the path-level querystring
        // parameter. For /b, only the second querystring parameter is reported.
        assertEquals(listOf(
            "#/paths/~1a/get/parameters/0" to "Parameters with `in: query` cannot be used together with `in: querystring` in the same operation/path parameter set.",
            "#/paths/~1a/parameters/0" to "Parameters with `in: querystring` cannot be used together with `in: query` in the same operation/path parameter set.",
            "#/paths/~1b/get/parameters/1" to "Parameters with `in: querystring` should be defined only once per path/operation parameter set.",
        ), found.map { it.location.first().pointer to it.message })
        // Under 3.1.0 this rule reports nothing for the same body.
        assertEquals(emptyList(), problems(oas(body, "3.1.0"), "spec-querystring-parameters"))
    }

    @Test
    fun `tag parents in 3_2 must exist and not form cycles`() {
        val body = """
            paths: {}
            tags:
              - {name: a, parent: b}
              - {name: b, parent: a}
              - {name: c, parent: zz}
              - {name: d, parent: a}
              - {name: e}
              - {name: f, parent: e}
        """
        val found = problems(oas(body, "3.2.0"), "spec-no-invalid-tag-parents")
        // a and b form a cycle and c names an unknown parent, so all three are reported. d is
        // reported too, and its parent a is part of that cycle. f with parent e passes.
        assertEquals(listOf("#/tags/0/parent", "#/tags/1/parent", "#/tags/2/parent", "#/tags/3/parent"), found.pointers())
        assertEquals("Circular reference detected in tag parent hierarchy for tag 'a'.", found[0].message)
        assertEquals("Tag parent 'zz' is not defined in the API description.", found[2].message)
        assertEquals(emptyList(), problems(oas(body, "3.1.0"), "spec-no-invalid-tag-parents"))
    }
}
