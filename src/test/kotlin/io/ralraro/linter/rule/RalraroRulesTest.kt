package io.ralraro.linter.rule

import kotlin.test.assertEquals
import org.junit.jupiter.api.Test

class RalraroRulesTest {
    /**
     * Builds a full document: an openapi line for the given version (3.0.3 unless stated), a fixed
     * info object, then the body after trimIndent. The trim lets a triple-quoted snippet indented
     * to match the test code land at top level; for example oas("paths: {}") gives three lines,
     * with paths last.
     */
    private fun oas(body: String, version: String = "3.0.3") = "openapi: $version\ninfo: {title: t, version: '1'}\n" + body.trimIndent()

    /**
     * Puts the body under components.schemas next to an empty paths map. After trimming, each line
     * gets four spaces, so "A: {type: string}" becomes an entry of components.schemas. The version
     * goes straight through to oas.
     */
    private fun schemas(body: String, version: String = "3.0.3") =
        oas("paths: {}\ncomponents:\n  schemas:\n" + body.trimIndent().prependIndent("    "), version)

    /**
     * Reduces each problem to its first location's pointer and its message, sorted by pointer so
     * the expected list can be written in pointer order whatever order the rule reports in.
     * sortedBy is stable, so two problems at one pointer keep their reported order.
     */
    private fun found(spec: String, rule: String) = problems(spec, rule).map { it.location.first().pointer to it.message }.sortedBy { it.first }

    /**
     * Sorts like found but keeps only the pointers, for tests that check where problems land and
     * not their text.
     */
    private fun ptrs(spec: String, rule: String) = problems(spec, rule).pointers().sortedBy { it }

    @Test
    fun `accept header values must allow each response content type`() {
        val spec = oas("""
            paths:
              /a:
                parameters: [{name: ACCEPT, in: header, schema: {type: string, enum: [application/json, 'text/*']}}]
                get:
                  responses:
                    '200': {description: ok, content: {'Application/JSON; charset=utf-8': {}, text/plain: {}, application/xml: {}}}
                    '400': {description: e, content: {application/xml: {}}}
              /b:
                get:
                  parameters: [{name: Accept, in: header, schema: {type: string}}]
                  responses: {'200': {description: ok, content: {application/xml: {}}}}
              /c:
                get:
                  responses: {'200': {description: ok, content: {application/xml: {}}}}
              /d:
                get:
                  parameters: [{name: Accept, in: header, schema: {type: string, enum: ['*/*']}}]
                  responses: {'200': {description: ok, content: {application/xml: {}}}}
              /e:
                get:
                  parameters: [{name: Accept, in: header, schema: {type: string, enum: [application/json]}}]
                  responses: {'200': {description: ok}}
        """)
        // The message lists the enum values in declared order, joined with a comma and a space,
        // and quotes the media type that no value allows.
        val message = "Accept header values application/json, text/* do not allow response Content-Type \"application/xml\""
        // There are two identical entries because both the 200 and the 400 response of /a declare
        // application/xml. Each is reported at the operation's pointer, not at the response.
        assertEquals(listOf("#/paths/~1a/get" to message, "#/paths/~1a/get" to message), found(spec, "ralraro/accept-response-content-type-conflict"))
    }

    @Test
    fun `content-type header declarations are reported`() {
        // The lower-case path-level header, the Content-Type parameter reached through $ref and
        // the response header named Content-Type are expected. The query parameter with that name
        // and the X-Rate header are not.
        val spec = oas("""
            paths:
              /a:
                parameters: [{name: content-type, in: header, schema: {type: string}}]
                post:
                  parameters:
                    - {name: Content-Type, in: query, schema: {type: string}}
                    - {${'$'}ref: '#/components/parameters/CT'}
                  responses:
                    '200': {description: ok, headers: {Content-Type: {schema: {type: string}}, X-Rate: {schema: {type: string}}}}
            components:
              parameters:
                CT: {name: Content-Type, in: header, schema: {type: string}}
        """)
        val problems = problems(spec, "ralraro/content-type-header-declared")
        // Compared unsorted, so this also fixes the order: the operation's own parameters first,
        // then the path-level ones, then response headers. The $ref parameter is reported where it
        // is referenced, at parameters/1, and not at its component.
        assertEquals(
            listOf("#/paths/~1a/post/parameters/1", "#/paths/~1a/parameters/0", "#/paths/~1a/post/responses/200/headers/Content-Type"),
            problems.pointers(),
        )
        assertEquals("Content-Type should not be declared as a header per OAS standards", problems.first().message)
    }

    @Test
    fun `single-valued content-type header overrides differing media types`() {
        // Only single-valued Content-Type headers count. In /a the request header allows just
        // application/json, so the request body's application/xml differs; the 200 header allows
        // just text/plain while that response uses application/json. The 201 header has two
        // values, 202 has no content, and the /b header has two values, so none of those is
        // expected.
        val spec = oas("""
            paths:
              /a:
                post:
                  parameters: [{name: Content-Type, in: header, schema: {type: string, enum: [application/json]}}]
                  requestBody: {content: {application/json: {}, application/xml: {}}}
                  responses:
                    '200':
                      description: ok
                      headers: {content-type: {schema: {type: string, enum: [text/plain]}}}
                      content: {application/json: {}}
                    '201':
                      description: ok
                      headers: {Content-Type: {schema: {type: string, enum: [text/plain, application/json]}}}
                      content: {application/xml: {}}
                    '202':
                      description: ok
                      headers: {Content-Type: {schema: {type: string, enum: [text/plain]}}}
              /b:
                post:
                  parameters: [{name: Content-Type, in: header, schema: {type: string, enum: [application/json, application/xml]}}]
                  requestBody: {content: {text/plain: {}}}
                  responses: {'200': {description: ok}}
        """)
        // Builds the expected message for the media type that differs from the header's single
        // value.
        fun msg(type: String) = "Media type \"$type\" does not match the respective Content-Type header. Using the Content-Type header as an override"
        // The request case is reported at the header parameter and the response case at the
        // response header, with its key kept lower case as written.
        assertEquals(
            listOf(
                "#/paths/~1a/post/parameters/0" to msg("application/xml"),
                "#/paths/~1a/post/responses/200/headers/content-type" to msg("application/json"),
            ),
            found(spec, "ralraro/content-type-header-overrides-media-type"),
        )
    }

    @Test
    fun `enum with no value of the declared type is reported`() {
        // Only A is expected, since its string enum holds numbers alone. B has one string, C
        // declares no type, and D, nullable with only null, is not counted by this rule.
        val spec = schemas("""
            A: {type: string, enum: [1, 2]}
            B: {type: string, enum: [a, 1]}
            C: {enum: [1]}
            D: {type: string, nullable: true, enum: [null]}
        """)
        assertEquals(listOf("#/components/schemas/A/enum" to "No enum value matches the declared schema"), found(spec, "ralraro/enum-no-matching-values"))
    }

    @Test
    fun `enum nulls must agree with nullability`() {
        // A has only null without being nullable, B is nullable but lacks null, and C mixes a
        // value with null while not nullable. D agrees and E is empty, so neither is expected. A
        // and B are reported at the enum, C at the index of its null.
        val spec = schemas("""
            A: {type: string, enum: [null]}
            B: {type: string, nullable: true, enum: [a]}
            C: {type: string, enum: [a, null]}
            D: {type: string, nullable: true, enum: [a, null]}
            E: {type: string, enum: []}
        """)
        assertEquals(
            listOf(
                "#/components/schemas/A/enum" to "Only nullable enums can contain null",
                "#/components/schemas/B/enum" to "Enum values must contain null if the enum is marked nullable",
                "#/components/schemas/C/enum/1" to "Enum values cannot contain null if the enum is not nullable",
            ),
            found(spec, "ralraro/enum-nullability-coercion"),
        )
    }

    @Test
    fun `mismatching enum values are reported per index only in 3_1`() {
        // The same schemas are linted under 3.1.0 and 3.0.3. Under 3.1.0 only A's third value, the
        // number 1, is expected: A's null is not counted against it, B's values are not reported
        // one by one here, and C has no type.
        val body = """
            A: {type: string, enum: [a, null, 1]}
            B: {type: string, enum: [1, 2]}
            C: {enum: [a, 1]}
        """
        assertEquals(
            listOf("#/components/schemas/A/enum/2" to "Enum value 1 does not match the declared enum schema"),
            found(schemas(body, "3.1.0"), "ralraro/enum-value-schema-mismatch"),
        )
        // Under the default 3.0.3 the rule is expected to report nothing for the same schemas.
        assertEquals(emptyList(), found(schemas(body), "ralraro/enum-value-schema-mismatch"))
    }

    @Test
    fun `get operations must not have a request body`() {
        // Linted as 3.1.0 so the webhooks section is part of the document. A GET with a request
        // body under paths is expected, but neither the POST with one nor the webhook GET with one
        // is.
        val spec = oas("""
            paths:
              /a:
                get:
                  requestBody: {content: {application/json: {}}}
                  responses: {'200': {description: ok}}
                post:
                  requestBody: {content: {application/json: {}}}
                  responses: {'200': {description: ok}}
            webhooks:
              hook:
                get:
                  requestBody: {content: {application/json: {}}}
                  responses: {'200': {description: ok}}
        """, "3.1.0")
        val problems = problems(spec, "ralraro/get-request-body-disallowed")
        assertEquals(listOf("#/paths/~1a/get/requestBody"), problems.pointers())
        assertEquals("GET operations must not define a requestBody in OAS 3.x.x", problems[0].message)
    }

    @Test
    fun `additionalProperties only on object schemas`() {
        val rule = "ralraro/invalid-additional-properties-usage"
        // The found type is printed as written for a single type and as JSON array text for a type
        // list, as the 3.1 case below shows.
        fun msg(type: String) = "additionalProperties should only be defined for object schema, found for type \"$type\", this will be ignored, Please remove it."
        // Only A is expected. B's type is written "Object" and is not reported, C has no type, and
        // D has no additionalProperties.
        val spec = schemas("""
            A: {type: string, additionalProperties: false}
            B: {type: Object, additionalProperties: true}
            C: {additionalProperties: true}
            D: {type: string}
        """)
        assertEquals(listOf("#/components/schemas/A/additionalProperties" to msg("string")), found(spec, rule))
        // A 3.1 type list that includes object is still reported, with the type shown as
        // ["object","null"].
        val spec31 = schemas("A: {type: [object, 'null'], additionalProperties: true}", "3.1.0")
        assertEquals(listOf("#/components/schemas/A/additionalProperties" to msg("[\"object\",\"null\"]")), found(spec31, rule))
    }

    @Test
    fun `maxLength below minLength is reported`() {
        // Only A, where maxLength 3 is below minLength 5, is expected. Equal bounds in B and a
        // lone bound in C or D are not.
        val spec = schemas("""
            A: {type: string, maxLength: 3, minLength: 5}
            B: {type: string, maxLength: 5, minLength: 5}
            C: {type: string, maxLength: 3}
            D: {type: string, minLength: 5}
        """)
        assertEquals(listOf("#/components/schemas/A/maxLength" to "maxLength 3 cannot be less than minLength 5"), found(spec, "ralraro/invalid-max-length"))
    }

    @Test
    fun `negative minLength on string schemas is reported`() {
        val rule = "ralraro/invalid-min-length"
        // Only a negative minLength on a string schema is expected: zero in B passes, and the
        // integer schema C and the untyped D are ignored.
        val spec = schemas("""
            A: {type: string, minLength: -1}
            B: {type: string, minLength: 0}
            C: {type: integer, minLength: -1}
            D: {minLength: -1}
        """)
        assertEquals(listOf("#/components/schemas/A/minLength" to "minLength -1 cannot be less than 0"), found(spec, rule))
        // In 3.1 a type list that contains string counts as a string schema.
        assertEquals(listOf("#/components/schemas/A/minLength"), ptrs(schemas("A: {type: [string, 'null'], minLength: -1}", "3.1.0"), rule))
    }

    @Test
    fun `upper numeric bound below lower bound is reported`() {
        val rule = "ralraro/invalid-numeric-bounds"
        // In 3.0, exclusiveMinimum and exclusiveMaximum are boolean flags. For integer schemas the
        // expected messages show an exclusive bound moved by one: B's minimum 4 becomes 5, above
        // maximum 4.5, and C's maximum 5 becomes 4, below minimum 5. D's equal bounds and E's
        // single bound are not expected.
        val spec30 = schemas("""
            A: {type: number, minimum: 5, maximum: 4}
            B: {type: integer, minimum: 4, exclusiveMinimum: true, maximum: 4.5}
            C: {type: integer, minimum: 5, maximum: 5, exclusiveMaximum: true}
            D: {type: number, minimum: 5, maximum: 5}
            E: {type: number, minimum: 5}
        """)
        assertEquals(
            listOf(
                "#/components/schemas/A/maximum" to "maximum 4 cannot be less than minimum 5",
                "#/components/schemas/B/maximum" to "maximum 4.5 cannot be less than minimum 5",
                "#/components/schemas/C/maximum" to "maximum 4 cannot be less than minimum 5",
            ),
            found(spec30, rule),
        )
        // In 3.1 the exclusive bounds are numbers. For integers, A's exclusiveMaximum 5 is shown
        // as 4, below minimum 5, and C's exclusiveMinimum 5 as 6, above maximum 5, while B keeps 5
        // as a valid value. For the number schemas the bounds are shown unchanged, and F is
        // expected with both bounds reading 5, while D and E are not.
        val spec31 = schemas("""
            A: {type: integer, minimum: 5, exclusiveMaximum: 5}
            B: {type: integer, minimum: 5, exclusiveMaximum: 6}
            C: {type: integer, exclusiveMinimum: 5, maximum: 5}
            D: {type: number, exclusiveMinimum: 0, exclusiveMaximum: 1}
            E: {type: number, exclusiveMinimum: 0, maximum: 0.5}
            F: {type: number, minimum: 5, exclusiveMaximum: 5}
        """, "3.1.0")
        assertEquals(
            listOf(
                "#/components/schemas/A/exclusiveMaximum" to "exclusiveMaximum 4 cannot be less than minimum 5",
                "#/components/schemas/C/maximum" to "maximum 5 cannot be less than exclusiveMinimum 6",
                "#/components/schemas/F/exclusiveMaximum" to "exclusiveMaximum 5 cannot be less than minimum 5",
            ),
            found(spec31, rule),
        )
    }

    @Test
    fun `response keys must be numbers or default`() {
        // Linted as 3.1.0. Only the range key 2XX under paths is expected: 200 and default pass,
        // and the 4XX key in the webhook is not reported.
        val spec = oas("""
            paths:
              /a:
                get:
                  responses: {'200': {description: ok}, default: {description: d}, 2XX: {description: x}}
            webhooks:
              hook:
                post:
                  responses: {4XX: {description: x}}
        """, "3.1.0")
        assertEquals(
            listOf("#/paths/~1a/get/responses/2XX" to "Expected status codes to be numbers or default, but \"2XX\" was found, defaulting to 'default'"),
            found(spec, "ralraro/invalid-operation-status"),
        )
    }

    @Test
    fun `array parameters need items`() {
        // Only parameter a, an array schema with no items, is expected, at its schema. An empty
        // items object in b counts as present, and c and the content-based d have no array schema.
        val spec = oas("""
            paths:
              /a:
                get:
                  parameters:
                    - {name: a, in: query, schema: {type: array}}
                    - {name: b, in: query, schema: {type: array, items: {}}}
                    - {name: c, in: query, schema: {type: string}}
                    - {name: d, in: query, content: {application/json: {}}}
                  responses: {'200': {description: ok}}
        """)
        assertEquals(
            listOf("#/paths/~1a/get/parameters/0/schema" to "Array Parameter has no items schema defined, defaulting to empty schema"),
            found(spec, "ralraro/invalid-parameter-shape"),
        )
    }

    @Test
    fun `patterns must compile`() {
        // The ${'$'} template puts a literal dollar sign into the raw string, so B carries a valid
        // end anchor while A's lone bracket does not compile.
        val spec = schemas("""
            A: {type: string, pattern: '['}
            B: {type: string, pattern: '^a+${'$'}'}
        """)
        assertEquals(listOf("#/components/schemas/A/pattern" to "Invalid Regex format"), found(spec, "ralraro/invalid-regex-format"))
    }

    @Test
    fun `length limits above 4MB are reported per field`() {
        // 4194304 is 4 × 1024 × 1024, the 4MB in the messages. A's two values, one above it, give
        // one problem per field, while B at exactly the limit and C with a quoted string value are
        // not expected.
        val spec = schemas("""
            A: {type: string, minLength: 4194305, maxLength: 4194305}
            B: {type: string, maxLength: 4194304}
            C: {type: string, maxLength: '9999999'}
        """)
        val problems = problems(spec, "ralraro/length-exceeds-limit")
        // Compared unsorted, so minLength must be reported before maxLength for the same schema.
        assertEquals(listOf("#/components/schemas/A/minLength", "#/components/schemas/A/maxLength"), problems.pointers())
        // problems[1] is the maxLength problem. Its text names the schema's pointer rather than
        // the field's and repeats the declared value twice.
        assertEquals(
            "The maxLength of 4194305 for #/components/schemas/A is very large.\nWe will use a more reasonable maxLength of 4MB.\n" +
                "Boundary testing will not be done for maxLength, and string lengths generated for test or stub will not exceed 4MB in length.\n" +
                "Please review the maxLength of 4194305 on this field",
            problems[1].message,
        )
    }

    @Test
    fun `missing schemas fall back to empty ones`() {
        // Expected fallbacks are a media type with no schema in the request body or a response, a
        // response header with neither schema nor content, and an array component without items.
        // The array query parameter p, the content-based header X-C and everything with a schema
        // are not expected from this rule.
        val spec = oas("""
            paths:
              /a:
                post:
                  parameters: [{name: p, in: query, schema: {type: array}}]
                  requestBody: {content: {application/json: {}, text/plain: {schema: {type: string}}}}
                  responses:
                    '200':
                      description: ok
                      content: {application/xml: {}, text/plain: {schema: {type: string}}}
                      headers: {X-A: {description: d}, X-B: {schema: {type: string}}, X-C: {content: {text/plain: {}}}}
                    '204': {description: none, headers: {X-D: {description: d}}}
            components:
              schemas:
                A: {type: array}
                B: {type: array, items: {type: string}}
        """)
        fun media(type: String) = "No schema property defined under mediaType $type, defaulting to empty schema"
        // Sorted by pointer, so the component schema comes first. An array without items is
        // reported at the schema itself, not at a field.
        assertEquals(
            listOf(
                "#/components/schemas/A" to "No items schema defined for array schema defaulting to empty schema",
                "#/paths/~1a/post/requestBody/content/application~1json" to media("application/json"),
                "#/paths/~1a/post/responses/200/content/application~1xml" to media("application/xml"),
                "#/paths/~1a/post/responses/200/headers/X-A" to "No schema defined, defaulting to empty schema",
                "#/paths/~1a/post/responses/204/headers/X-D" to "No schema defined, defaulting to empty schema",
            ),
            found(spec, "ralraro/missing-schema-fallback"),
        )
    }

    @Test
    fun `enum values of another type are reported outside 3_1`() {
        // Under 3.0.3 only A, a string enum with a number among strings, is expected, at the enum
        // and not at the index. B, whose only value is a number, C without a type and D with null
        // are not expected, and under 3.1.0 the rule reports nothing.
        val rule = "ralraro/oas30-enum-null-coercion"
        val body = """
            A: {type: string, enum: [a, 1]}
            B: {type: string, nullable: true, enum: [1]}
            C: {enum: [1]}
            D: {type: string, enum: [a, null]}
        """
        assertEquals(listOf("#/components/schemas/A/enum" to "One or more enum values do not match the declared schema type"), found(schemas(body), rule))
        assertEquals(emptyList(), found(schemas(body, "3.1.0"), rule))
    }

    @Test
    fun `literal patterns must fit the length limits`() {
        // The literal patterns in A and B have length 3, shorter than A's minLength 5 and longer
        // than B's maxLength 2, so both are expected. C's 'a+' with contradictory bounds, D's
        // exact fit, E's anchored two-letter pattern and F's 'a{3}' against maxLength 2 are not
        // expected.
        val spec = schemas("""
            A: {type: string, pattern: abc, minLength: 5}
            B: {type: string, pattern: abc, maxLength: 2}
            C: {type: string, pattern: 'a+', minLength: 5, maxLength: 0}
            D: {type: string, pattern: abc, minLength: 3, maxLength: 3}
            E: {type: string, pattern: '^ab${'$'}', maxLength: 2}
            F: {type: string, pattern: 'a{3}', maxLength: 2}
        """)
        // Each message is two lines joined with a newline, and both lines name the bound and the
        // pattern.
        assertEquals(
            listOf(
                "#/components/schemas/A/pattern" to "longest pattern generation is shorter than minLength of 5\n" +
                    "minLength 5 cannot be greater than the length of longest possible string that matches regex abc",
                "#/components/schemas/B/pattern" to "shortest pattern generation is longer than maxLength of 2\n" +
                    "maxLength 2 cannot be less than the length of shortest possible string that matches regex abc",
            ),
            found(spec, "ralraro/pattern-length-incompatible"),
        )
    }

    @Test
    fun `flat query parameters colliding with exploded object properties are reported`() {
        // filter is an object query parameter with default form style, so its properties status,
        // page and size act as query names. The flat query parameters status and page collide and
        // are expected. size is a header, and q only matches a property of flat, which sets
        // explode false.
        val spec = oas("""
            paths:
              /a:
                get:
                  parameters:
                    - {name: status, in: query, schema: {type: string}}
                    - {name: filter, in: query, schema: {type: object, properties: {status: {type: string}, page: {type: integer}, size: {type: integer}}}}
                    - {name: page, in: query, schema: {type: integer}}
                    - {name: size, in: header, schema: {type: integer}}
                    - {name: flat, in: query, explode: false, schema: {type: object, properties: {q: {type: string}}}}
                    - {name: q, in: query, schema: {type: string}}
                  responses: {'200': {description: ok}}
        """)
        fun msg(name: String) = "Query parameter $name conflicts with form-exploded object query parameter filter.$name"
        // Each collision is reported at the flat parameter, and the message names the object
        // parameter and its property.
        assertEquals(
            listOf("#/paths/~1a/get/parameters/0" to msg("status"), "#/paths/~1a/get/parameters/2" to msg("page")),
            found(spec, "ralraro/query-param-collision"),
        )
    }

    @Test
    fun `ref with a type sibling is reported before 3_1`() {
        val rule = "ralraro/ref-has-siblings"
        // A pairs $ref with type and is expected at the schema, while B pairs it with a
        // description only and is not. Under 3.1.0 nothing is expected.
        val body = """
            A: {${'$'}ref: '#/components/schemas/C', type: object}
            B: {${'$'}ref: '#/components/schemas/C', description: d}
            C: {type: object}
        """
        assertEquals(
            listOf("#/components/schemas/A" to "Schema has both \$ref (#/components/schemas/C) and a type defined, ignoring other properties"),
            found(schemas(body), rule),
        )
        assertEquals(emptyList(), found(schemas(body, "3.1.0"), rule))
    }

    @Test
    fun `required exploded query objects need required properties`() {
        // Only a is expected: a required object query parameter whose schema lists no required
        // properties. b lists one, c is not required, and d uses deepObject style, so it is not
        // form-exploded.
        val spec = oas("""
            paths:
              /a:
                get:
                  parameters:
                    - {name: a, in: query, required: true, schema: {type: object, properties: {id: {type: string}}}}
                    - {name: b, in: query, required: true, schema: {type: object, required: [id], properties: {id: {type: string}}}}
                    - {name: c, in: query, schema: {type: object}}
                    - {name: d, in: query, required: true, style: deepObject, schema: {type: object}}
                  responses: {'200': {description: ok}}
        """)
        val problems = problems(spec, "ralraro/required-query-object-conflict")
        // The problem points at the parameter's required field.
        assertEquals(listOf("#/paths/~1a/get/parameters/0/required"), problems.pointers())
        assertEquals(
            "Query parameter a is a required form-exploded object, but its schema does not define any required properties. " +
                "Since form-exploded object parameters are represented by their properties, no property is made mandatory.",
            problems[0].message,
        )
    }

    @Test
    fun `unknown schema types are unclear`() {
        // An unknown type value such as file is expected, while a known type and a schema with no
        // type are not.
        val spec = schemas("""
            A: {type: file}
            B: {type: string}
            C: {description: d}
        """)
        assertEquals(listOf("#/components/schemas/A" to "Schema is unclear"), found(spec, "ralraro/schema-unclear"))
    }

    @Test
    fun `parameters repeating a used security credential are reported`() {
        // Global security uses bearer, and /a inherits it; its lower-case authorization header is
        // expected, so names compare without case. /b uses a query key api_key and a header key
        // X-Key: parameters matching a scheme's name and location are expected, but Authorization
        // and a header api_key are not. /c clears security with an empty list. /d allows basic or
        // a cookie key named Authorization, and only the header collision with basic is expected.
        val spec = oas("""
            security: [{bearer: []}]
            paths:
              /a:
                get:
                  parameters: [{name: authorization, in: header, schema: {type: string}}]
                  responses: {'200': {description: ok}}
              /b:
                get:
                  security: [{key: [], hk: []}]
                  parameters:
                    - {name: api_key, in: query, schema: {type: string}}
                    - {name: X-Key, in: header, schema: {type: string}}
                    - {name: Authorization, in: header, schema: {type: string}}
                    - {name: api_key, in: header, schema: {type: string}}
                  responses: {'200': {description: ok}}
              /c:
                get:
                  security: []
                  parameters: [{name: Authorization, in: header, schema: {type: string}}]
                  responses: {'200': {description: ok}}
              /d/{x},{y}:
                get:
                  security: [{basic: []}, {cookie: []}]
                  parameters:
                    - {name: x, in: path, required: true, schema: {type: string}}
                    - {name: y, in: path, required: true, schema: {type: string}}
                    - {name: Authorization, in: header, schema: {type: string}}
                  responses: {'200': {description: ok}}
            components:
              securitySchemes:
                bearer: {type: http, scheme: bearer}
                basic: {type: http, scheme: basic}
                key: {type: apiKey, in: query, name: api_key}
                hk: {type: apiKey, in: header, name: X-Key}
                cookie: {type: apiKey, in: cookie, name: Authorization}
        """)
        // Messages differ by scheme kind: Bearer and Basic name the HTTP scheme, while api-key
        // schemes add the location and the quoted key name.
        assertEquals(
            listOf(
                "#/paths/~1a/get/parameters/0/name" to "Found header parameter with same name as Bearer Authorization",
                "#/paths/~1b/get/parameters/0/name" to "Found query parameter with same name as query api-key security scheme \"api_key\"",
                "#/paths/~1b/get/parameters/1/name" to "Found header parameter with same name as header api-key security scheme \"X-Key\"",
                "#/paths/~1d~1{x}/{y}/get/parameters/2/name" to "Found header parameter with same name as Basic Auth",
            ),
            found(spec, "ralraro/security-property-redefined"),
        )
    }

    @Test
    fun `security requirements must name declared schemes`() {
        val rule = "ralraro/security-scheme-missing"
        // The global requirement names missing and the GET's own requirement names gone, and
        // neither is declared. POST inherits the global list, which is reported once at
        // #/security.
        val spec = oas("""
            security: [{a: []}, {missing: []}]
            paths:
              /a:
                get:
                  security: [{a: [], gone: []}]
                  responses: {'200': {description: ok}}
                post:
                  responses: {'200': {description: ok}}
            components:
              securitySchemes:
                a: {type: http, scheme: bearer}
        """)
        val problems = problems(spec, rule)
        assertEquals(listOf("#/paths/~1a/get/security/0/gone", "#/security/1/missing"), problems.pointers().sortedBy { it })
        // Finds the gone problem by its message text, since the order of problems is not asserted.
        assertEquals("Didn't find Security schema with name gone, ignoring this scheme", problems.first { "gone" in it.message }.message)
        // A document with a global requirement but no components section at all is expected to
        // produce nothing.
        assertEquals(emptyList(), problems("security: [{a: []}]\n" + oas("paths: {}"), rule))
    }
}
