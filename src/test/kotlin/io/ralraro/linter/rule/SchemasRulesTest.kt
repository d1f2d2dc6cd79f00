/*
 * Tests schema, example, component and structural rules, each run on its own through the shared
 * problems helper against a small OpenAPI document and compared by pointer and message. The local
 * oas helper always adds an empty paths map, so tests that need operations or check the document
 * root write the whole spec. Unlike RalraroRulesTest, found here keeps the order the rule reports
 * in, so each expected list also fixes that order. Several tests lint one body under two versions
 * to show that a check belongs to one version only.
 */
package io.ralraro.linter.rule

import io.ralraro.linter.model.LintProblem
import kotlin.test.assertEquals
import org.junit.jupiter.api.Test

class SchemasRulesTest {
    // A spec of the given version: the header, `paths: {}`, then the body (indented YAML, trimmed).
    private fun oas(version: String, body: String) =
        "openapi: $version\ninfo: {title: t, version: '1'}\npaths: {}\n" + body.trimIndent()

    /**
     * Pairs the first location's pointer with the message without sorting, so assertions depend on
     * report order.
     */
    private fun List<LintProblem>.found() = map { it.location.first().pointer to it.message }

    /**
     * Holds a dollar sign for raw strings, where $ would start a template. ${d}ref yields $ref,
     * and $d at the end of a pattern yields its end anchor.
     */
    private val d = '$'

    @Test
    fun `enum values must match the declared type`() {
        // Expected are One's string "1" in an integer enum and Many's number 2 outside string and
        // null, each at the value's index, with Many's type list giving a different message. Mixed
        // has type [string, 3], and its boolean true is reported against "string". Num's integer 1
        // in a number enum, NoType, NotArray's non-list enum and BadType's numeric type are not
        // expected.
        val spec = oas("3.1.0", """
            components:
              schemas:
                One: {type: integer, enum: [1, "1"]}
                Num: {type: number, enum: [1, 2.5]}
                Many: {type: [string, 'null'], enum: [a, null, 2]}
                Mixed: {type: [string, 3], enum: [a, true]}
                NoType: {enum: [1, a]}
                NotArray: {type: string, enum: 5}
                BadType: {type: 5, enum: [a]}
        """)
        assertEquals(
            listOf(
                "#/components/schemas/One/enum/1" to "All values of `enum` field must be of the same type as the `type` field: expected \"integer\" but received \"string\".",
                "#/components/schemas/Many/enum/2" to "Enum value `2` must be of allowed types: `string,null`.",
                "#/components/schemas/Mixed/enum/1" to "All values of `enum` field must be of the same type as the `type` field: expected \"string\" but received \"boolean\".",
            ),
            problems(spec, "no-enum-type-mismatch").found(),
        )
    }

    @Test
    fun `an array schema must not have properties`() {
        // The parser turns `{type: object, items: ...}` into an array schema (3.0) or leaves `type`
        // unset in favour of `types` (3.1), so the object/items branch is not reached from a spec.
        val spec = oas("3.0.3", """
            components:
              schemas:
                Arr: {type: array, items: {type: string}, properties: {a: {type: string}}}
                EmptyProps: {type: array, items: {type: string}, properties: {}}
        """)
        // Only the non-empty properties of an array schema are expected, at the properties field;
        // EmptyProps, with an empty map, is not.
        assertEquals(
            listOf(
                "#/components/schemas/Arr/properties" to "Schema type mismatch: 'array' type should not contain 'properties' field.",
            ),
            problems(spec, "no-schema-type-mismatch").found(),
        )
    }

    @Test
    fun `required names must be defined properties`() {
        val spec = oas("3.0.3", """
            components:
              schemas:
                Pet: {type: object, required: [id, name], properties: {id: {type: string}}}
        """)
        // id is declared and name is not, so the problem points at index 1 of required and quotes
        // the name.
        assertEquals(
            listOf("#/components/schemas/Pet/required/1" to "Required property 'name' is not defined."),
            problems(spec, "no-required-schema-properties-undefined").found(),
        )
    }

    @Test
    fun `nullable needs a type`() {
        val v30 = oas("3.0.3", """
            components:
              schemas:
                Untyped: {nullable: true}
                Typed: {type: string, nullable: true}
                NotNullable: {nullable: false}
        """)
        // Only Untyped, nullable true with no type, is expected, at its nullable field. A typed
        // nullable schema and nullable false without a type pass.
        assertEquals(listOf("#/components/schemas/Untyped/nullable"), problems(v30, "nullable-type-sibling").pointers())
    }

    @Test
    fun `a bound and its exclusive counterpart are not mixed`() {
        val spec = oas("3.1.0", """
            components:
              schemas:
                Both: {type: number, maximum: 10, exclusiveMaximum: 10, minimum: 0, exclusiveMinimum: 0}
                MaxOnly: {type: number, maximum: 10, exclusiveMinimum: 0}
        """)
        // Both has each bound twice and gets one problem per pair, at the exclusive key, maximum
        // before minimum. MaxOnly mixes a maximum with an exclusiveMinimum, which is not a pair.
        assertEquals(
            listOf(
                "#/components/schemas/Both/exclusiveMaximum" to "Schema should not have both `maximum` and `exclusiveMaximum`. Use one or the other.",
                "#/components/schemas/Both/exclusiveMinimum" to "Schema should not have both `minimum` and `exclusiveMinimum`. Use one or the other.",
            ),
            problems(spec, "no-mixed-number-range-constraints").found(),
        )
        // In 3.0 exclusiveMaximum is a boolean flag, which is no mix.
        val v30 = oas("3.0.3", """
            components:
              schemas:
                Flag: {type: number, maximum: 10, exclusiveMaximum: true}
        """)
        // Under 3.0 the same shape uses exclusiveMaximum true, and nothing is expected.
        assertEquals(emptyList(), problems(v30, "no-mixed-number-range-constraints").pointers())
    }

    @Test
    fun `scalar properties need an example`() {
        val spec = oas("3.0.3", """
            components:
              schemas:
                Pet:
                  type: object
                  properties:
                    name: {type: string}
                    age: {type: integer, example: 3}
                    tags: {type: array, items: {type: string}}
                    owner: {type: object}
        """)
        // Only name is expected: age has an example, and the array tags and the object owner are
        // not scalar.
        assertEquals(
            listOf("#/components/schemas/Pet/properties/name" to "Scalar property should define an example."),
            problems(spec, "scalar-property-missing-example").found(),
        )
    }

    @Test
    fun `required string properties need a minLength`() {
        val spec = oas("3.0.3", """
            components:
              schemas:
                Pet:
                  type: object
                  required: [name, code, age]
                  properties:
                    name: {type: string}
                    code: {type: string, minLength: 1}
                    age: {type: integer}
                    nick: {type: string}
                Loose: {type: object, properties: {name: {type: string}}}
        """)
        // Only name is expected, being required, a string and without a minLength. code has one,
        // age is an integer, nick is not required, and Loose has no required list.
        assertEquals(
            listOf("#/components/schemas/Pet/properties/name" to "Property minLength is required."),
            problems(spec, "required-string-property-missing-min-length").found(),
        )
    }

    @Test
    fun `components nobody references are unused`() {
        // Written in full because the references come from an operation. A $ref into Pet's
        // properties counts as a use of Pet, and parameters/Pet is referenced directly. Bad is
        // only reached through other.yaml, so it still counts as unused, and the unused security
        // scheme key is not expected.
        val spec = """
            openapi: 3.0.3
            info: {title: t, version: '1'}
            paths:
              /a:
                get:
                  parameters: [{${'$'}ref: '#/components/parameters/Pet'}]
                  responses:
                    '200':
                      description: ok
                      content:
                        application/json:
                          schema: {${'$'}ref: '#/components/schemas/Pet/properties/id'}
                    '400': {${'$'}ref: 'other.yaml#/components/responses/Bad'}
            components:
              schemas:
                Pet: {type: object, properties: {id: {type: string}}}
                Lonely: {type: string}
              parameters:
                Pet: {name: p, in: query, schema: {type: string}}
                Other: {name: o, in: query, schema: {type: string}}
              responses:
                Bad: {description: bad}
              securitySchemes:
                key: {type: apiKey, name: k, in: header}
        """
        // Reported in section order: schemas, then parameters, then responses.
        assertEquals(
            listOf(
                "#/components/schemas/Lonely" to "Component: \"Lonely\" is never used.",
                "#/components/parameters/Other" to "Component: \"Other\" is never used.",
                "#/components/responses/Bad" to "Component: \"Bad\" is never used.",
            ),
            problems(spec, "no-unused-components").found(),
        )
    }

    @Test
    fun `component names are unique per section after normalizing`() {
        val spec = oas("3.0.3", """
            components:
              schemas:
                Pet: {type: string}
                pet: {type: string}
                Pet.v1: {type: string}
                Pet.v2: {type: string}
                Dog: {type: string}
              parameters:
                Dog: {name: d, in: query, schema: {type: string}}
        """)
        // Pet and pet differ only in case, and both are expected. Pet.v1, Pet.v2 and Dog, which
        // appears in two different sections, are not expected.
        assertEquals(
            listOf(
                "#/components/schemas/Pet" to "Component 'schemas/Pet' is not unique.",
                "#/components/schemas/pet" to "Component 'schemas/pet' is not unique.",
            ),
            problems(spec, "component-name-unique").found(),
        )
    }

    @Test
    fun `media type examples are validated against their schema`() {
        // Each request media type t/<case> holds either one validation failure or a case that must
        // pass. $d in t/pattern gives the pattern an end anchor. Q is a component parameter used
        // by two operations, and Num is a component example reached through $ref. The response
        // cases check readOnly and writeOnly in the response direction.
        val spec = """
            openapi: 3.0.3
            info: {title: t, version: '1'}
            paths:
              /p:
                post:
                  requestBody:
                    content:
                      t/type: {schema: {type: string}, example: 1}
                      t/nullable: {schema: {type: string, nullable: true}, example: null}
                      t/enum: {schema: {type: string, enum: [a, b]}, example: c}
                      t/required: {schema: {type: object, required: [name], properties: {name: {type: string}}}, example: {}}
                      t/closed: {schema: {type: object, properties: {a: {type: string}}, additionalProperties: false}, example: {a: x, b: 1}}
                      t/map: {schema: {type: object, additionalProperties: {type: integer}}, example: {n: x}}
                      t/extra: {schema: {type: object, properties: {a: {type: string}}}, example: {a: x, z: 1}}
                      t/items: {schema: {type: array, minItems: 2, maxItems: 3, items: {type: integer}}, examples: {few: {value: [a]}, many: {value: [1, 2, 3, 4]}}}
                      t/length: {schema: {type: string, minLength: 2, maxLength: 3}, examples: {short: {value: a}, long: {value: abcd}}}
                      t/pattern: {schema: {type: string, pattern: '^[a-z]+$d'}, example: A1}
                      t/badpattern: {schema: {type: string, pattern: '['}, example: a}
                      t/bounds: {schema: {type: integer, minimum: 1, maximum: 10, multipleOf: 2}, examples: {low: {value: 0}, high: {value: 12}, odd: {value: 3}}}
                      t/exclusive: {schema: {type: number, minimum: 1, exclusiveMinimum: true, maximum: 5, exclusiveMaximum: true}, examples: {lo: {value: 1}, hi: {value: 5}}}
                      t/allof: {schema: {allOf: [{type: object, properties: {a: {type: string}}}, {type: object, properties: {b: {type: integer}}}]}, example: {a: x, b: y, c: 1}}
                      t/anyof: {schema: {anyOf: [{type: string}, {type: integer}]}, example: true}
                      t/oneof: {schema: {oneOf: [{type: number}, {type: integer}]}, example: 1}
                      t/tagged: {schema: {oneOf: [{type: object}, {type: object}], discriminator: {propertyName: k}}, example: {k: x}}
                      t/not: {schema: {not: {type: string}}, example: a}
                      t/format: {schema: {type: string, format: date}, example: soon}
                      t/readonly: {schema: {type: object, properties: {id: {type: string, readOnly: true}}}, example: {id: x}}
                      t/ref: {schema: {${d}ref: '#/components/schemas/Pet'}, example: {name: 1}}
                      t/noref: {schema: {${d}ref: '#/components/schemas/Missing'}, example: 1}
                      t/noschema: {example: 1}
                      t/wins: {schema: {type: string}, example: ok, examples: {bad: {value: 1}}}
                      t/shared: {schema: {type: string}, examples: {r: {${d}ref: '#/components/examples/Num'}}}
                  parameters: [{${d}ref: '#/components/parameters/Q'}]
                  responses:
                    '200':
                      description: ok
                      content:
                        t/hidden: {schema: {type: object, required: [secret], properties: {secret: {type: string, writeOnly: true}, id: {type: string, readOnly: true}}}, example: {id: x}}
                        t/writeonly: {schema: {type: object, properties: {secret: {type: string, writeOnly: true}}}, example: {secret: s}}
              /q:
                get:
                  parameters: [{${d}ref: '#/components/parameters/Q'}]
                  responses: {'200': {description: ok}}
            components:
              parameters:
                Q: {name: q, in: query, content: {t/q: {schema: {type: integer}, example: x}}}
              schemas:
                Pet: {type: object, properties: {name: {type: string}}}
              examples:
                Num: {value: 1}
        """
        // Pointer prefixes for request and response media types. The slash in t/<case> is written
        // ~1 in a JSON pointer, so the prefixes end in t~1.
        val req = "#/paths/~1p/post/requestBody/content/t~1"
        val res = "#/paths/~1p/post/responses/200/content/t~1"
        val bad = "Example value must conform to the schema: "
        val found = problems(spec, "no-invalid-media-type-examples")
        // Expected in report order: the component parameter Q first, and only once though two
        // operations use it, then the request cases in declared order, then the shared example at
        // its own component pointer, then the response. Cases absent from the list pass:
        // t/nullable with null, t/tagged, t/noschema, t/wins, whose failing examples entry is not
        // reported next to a valid example, and t/hidden. t/items gives two problems for one
        // value, and the bad pattern and the unresolvable $ref are reported at the schema as
        // errors.
        assertEquals(
            listOf(
                "#/components/parameters/Q/content/t~1q/example" to bad + "must be integer",
                "${req}type/example" to bad + "must be string",
                "${req}enum/example" to bad + "must be equal to one of the allowed values: \"a\", \"b\"",
                "${req}required/example" to bad + "must have required property 'name'",
                "${req}closed/example/b" to bad + "must NOT have additional properties `b`",
                "${req}map/example/n" to bad + "`n` property must be integer",
                "${req}extra/example/z" to bad + "must NOT have unevaluated properties `z`",
                "${req}items/examples/few/value" to bad + "must NOT have fewer than 2 items",
                "${req}items/examples/few/value/0" to bad + "`0` property must be integer",
                "${req}items/examples/many/value" to bad + "must NOT have more than 3 items",
                "${req}length/examples/short/value" to bad + "must NOT have fewer than 2 characters",
                "${req}length/examples/long/value" to bad + "must NOT have more than 3 characters",
                "${req}pattern/example" to bad + "must match pattern \"^[a-z]+$\"",
                "${req}badpattern/schema" to "Example validation errored: pattern \"[\" is not a valid regular expression",
                "${req}bounds/examples/low/value" to bad + "must be >= 1",
                "${req}bounds/examples/high/value" to bad + "must be <= 10",
                "${req}bounds/examples/odd/value" to bad + "must be multiple of 2",
                "${req}exclusive/examples/lo/value" to bad + "must be > 1",
                "${req}exclusive/examples/hi/value" to bad + "must be < 5",
                "${req}allof/example/c" to bad + "must NOT have unevaluated properties `c`",
                "${req}allof/example/b" to bad + "`b` property must be integer",
                "${req}anyof/example" to bad + "must match a schema in anyOf",
                "${req}oneof/example" to bad + "must match exactly one schema in oneOf",
                "${req}not/example" to bad + "must NOT be valid",
                "${req}format/example" to bad + "must match format \"date\"",
                "${req}readonly/example/id" to bad + "`id` property is readOnly and must NOT be sent in a request",
                "${req}ref/example/name" to bad + "`name` property must be string",
                "${req}noref/schema" to "Example validation errored: can't resolve reference #/components/schemas/Missing",
                "#/components/examples/Num/value" to bad + "must be string",
                "${res}writeonly/example/secret" to bad + "`secret` property is writeOnly and must NOT be returned in a response",
            ),
            found.found(),
        )
        // The Num problem carries a from location that points at the $ref in t/shared, the place
        // it was reached through.
        assertEquals("${req}shared/examples/r", found.first { it.location.first().pointer == "#/components/examples/Num/value" }.from?.pointer)
        // allowAdditionalProperties lets undeclared properties through, but not `additionalProperties: false`.
        val lenient = withOptions(spec, "no-invalid-media-type-examples", "allowAdditionalProperties: true").found()
        // Keeps only the pointers of the three cases with undeclared properties; t/closed is the
        // only one left.
        assertEquals(listOf("${req}closed/example/b"), lenient.map { it.first }.filter { it!!.contains("closed") || it.contains("extra") || it.contains("allof/example/c") })
    }

    @Test
    fun `parameter examples are validated in the request context`() {
        val spec = """
            openapi: 3.0.3
            info: {title: t, version: '1'}
            paths:
              /p:
                get:
                  parameters:
                    - {name: a, in: query, schema: {type: integer}, example: x}
                    - {name: b, in: query, schema: {type: integer}, example: 1, examples: {bad: {value: y}}}
                    - {name: c, in: query, example: x, content: {application/json: {schema: {type: integer}}}}
                    - {name: d, in: query, schema: {type: object, properties: {id: {type: string, readOnly: true}}}, example: {id: x}}
                    - {${d}ref: '#/components/parameters/Shared'}
                  responses: {'200': {description: ok}}
              /q:
                get:
                  parameters: [{${d}ref: '#/components/parameters/Shared'}]
                  responses: {'200': {description: ok}}
            components:
              parameters:
                Shared: {name: s, in: query, schema: {type: boolean}, example: 1}
        """
        val op = "#/paths/~1p/get/parameters/"
        val bad = "Example value must conform to the schema: "
        // a's bad example and b's bad examples entry are both expected, while b's valid example
        // passes. d's readOnly id is rejected as a request value, and Shared, used by two
        // operations, is reported once at its own pointer. c's example sits next to content rather
        // than schema and is not expected.
        assertEquals(
            listOf(
                "${op}0/example" to bad + "must be integer",
                "${op}1/examples/bad/value" to bad + "must be integer",
                "${op}3/example/id" to bad + "`id` property is readOnly and must NOT be sent in a request",
                "#/components/parameters/Shared/example" to bad + "must be boolean",
            ),
            problems(spec, "no-invalid-parameter-examples").found(),
        )
    }

    @Test
    fun `schema examples are validated in a neutral context`() {
        val spec = oas("3.1.0", """
            components:
              schemas:
                Pet: {type: object, properties: {id: {type: string, readOnly: true}}, example: {id: 1}}
                Alias: {${d}ref: '#/components/schemas/Pet', example: {id: 2}}
                Num: {type: integer, examples: [1, x]}
                Excl: {type: number, exclusiveMinimum: 0, exclusiveMaximum: 10, examples: [0, 10]}
                Never: {type: object, properties: {a: false}, example: {a: 1}}
                Const: {const: a, example: b}
                Multi: {type: [string, 'null'], example: 1}
        """)
        val at = "#/components/schemas/"
        val bad = "Example value must conform to the schema: "
        // Linted as 3.1.0. Pet's example breaks only the type of id, and no readOnly problem is
        // expected; Alias, a $ref with an example beside it, is not expected either. Num and Excl
        // are reported per index of their examples arrays, Never breaks a false property schema,
        // Const breaks the constant, and Multi breaks the type list, printed as string,null.
        assertEquals(
            listOf(
                "${at}Pet/example/id" to bad + "`id` property must be string",
                "${at}Num/examples/1" to bad + "must be integer",
                "${at}Excl/examples/0" to bad + "must be > 0",
                "${at}Excl/examples/1" to bad + "must be < 10",
                "${at}Never/example/a" to bad + "`a` property boolean schema false",
                "${at}Const/example" to bad + "must be equal to constant",
                "${at}Multi/example" to bad + "must be string,null",
            ),
            problems(spec, "no-invalid-schema-examples").found(),
        )
    }

    @Test
    fun `an example object has value or externalValue`() {
        val spec = """
            openapi: 3.0.3
            info: {title: t, version: '1'}
            paths:
              /p:
                get:
                  responses:
                    '200':
                      description: ok
                      content:
                        application/json:
                          examples:
                            both: {value: 1, externalValue: 'https://e.com/x'}
                            one: {value: 1}
            components:
              examples:
                Both: {value: null, externalValue: 'https://e.com/x'}
        """
        // An example with both value and externalValue is expected at its value field, both inline
        // and in components, and a value of null still counts as present. Compared as a set, so
        // the order is not asserted.
        assertEquals(
            setOf("#/paths/~1p/get/responses/200/content/application~1json/examples/both/value", "#/components/examples/Both/value"),
            problems(spec, "no-example-value-and-externalValue").pointers().toSet(),
        )
    }

    @Test
    fun `example value fields exclude each other in 3_2`() {
        val body = """
            components:
              examples:
                A: {value: 1, externalValue: u}
                B: {serializedValue: s, externalValue: u}
                C: {value: 1, dataValue: 1}
                D: {value: 1, serializedValue: s}
                E: {dataValue: 1, serializedValue: s}
        """
        // Under 3.2.0, value or serializedValue next to externalValue is reported at the example
        // object, and value next to dataValue or serializedValue at the value field. dataValue
        // with serializedValue in E passes, and under 3.1.0 nothing is expected.
        assertEquals(
            listOf(
                "#/components/examples/A" to "The 'value' and 'externalValue' fields of an example object are mutually exclusive.",
                "#/components/examples/B" to "The 'serializedValue' and 'externalValue' fields of an example object are mutually exclusive.",
                "#/components/examples/C/value" to "The 'value' filed must be absent if 'dataValue' is present in an example object.",
                "#/components/examples/D/value" to "The 'value' filed must be absent if 'serializedValue' is present in an example object.",
            ),
            problems(oas("3.2.0", body), "spec-example-values").found(),
        )
        assertEquals(emptyList(), problems(oas("3.1.0", body), "spec-example-values").found())
    }

    @Test
    fun `discriminator defaultMapping must name a schema in 3_2`() {
        val body = """
            components:
              schemas:
                Cat: {type: object}
                Pet: {type: object, discriminator: {propertyName: kind, defaultMapping: '#/components/schemas/Cat'}}
                Short: {type: object, discriminator: {propertyName: kind, defaultMapping: Cat}}
                Bad: {type: object, discriminator: {propertyName: kind, defaultMapping: '#/components/schemas/Nope'}}
                Plain: {type: object, discriminator: {propertyName: kind}}
        """
        // Under 3.2.0 a defaultMapping given as a full component pointer or as a bare schema name
        // passes, while one naming a missing schema is reported at defaultMapping. Under 3.1.0
        // nothing is expected.
        assertEquals(
            listOf("#/components/schemas/Bad/discriminator/defaultMapping" to "defaultMapping value '#/components/schemas/Nope' does not point to an existing schema component."),
            problems(oas("3.2.0", body), "spec-discriminator-defaultMapping").found(),
        )
        assertEquals(emptyList(), problems(oas("3.1.0", body), "spec-discriminator-defaultMapping").found())
    }

    @Test
    fun `component map keys use safe characters`() {
        val spec = oas("3.0.3", """
            components:
              schemas:
                Pet Store: {type: string}
                pet-store.v1_2: {type: string}
        """)
        // A key with a space is expected, while letters, digits, dots, dashes and underscores
        // pass. The message shows the allowed key pattern, with its backslash doubled for the
        // Kotlin string.
        assertEquals(
            listOf("#/components/schemas/Pet Store" to "The map key in schemas \"Pet Store\" does not match the regular expression \"^[a-zA-Z0-9.\\-_]+$\""),
            problems(spec, "spec-components-invalid-map-name").found(),
        )
    }

    @Test
    fun `refs only where a reference object is allowed`() {
        val spec = """
            openapi: 3.0.3
            info: {title: t, version: '1'}
            paths:
              /p:
                parameters: [{${d}ref: '#/components/parameters/P'}]
                get:
                  parameters: [{${d}ref: '#/components/parameters/P'}]
                  responses:
                    '200': {${d}ref: '#/components/responses/R'}
                    '400':
                      description: bad
                      content:
                        application/json:
                          schema: {${d}ref: '#/components/schemas/A'}
            components:
              schemas:
                A: {type: object, properties: {b: {${d}ref: '#/components/schemas/B'}}}
                B: {${d}ref: '#/components/schemas/C'}
                C: {type: string}
              parameters:
                P: {name: p, in: query, schema: {type: string}}
              responses:
                R: {description: r}
        """
        // References to parameters and responses pass. Schema $refs at a media type schema and at
        // a property are expected at the $ref field, while component B, which is nothing but a
        // $ref, is not.
        assertEquals(
            listOf(
                "#/paths/~1p/get/responses/400/content/application~1json/schema/${d}ref" to "Field ${d}ref is not expected here.",
                "#/components/schemas/A/properties/b/${d}ref" to "Field ${d}ref is not expected here.",
            ),
            problems(spec, "spec-strict-refs").found(),
        )
    }

    @Test
    fun `encoding is not combined with prefixEncoding or itemEncoding in 3_2`() {
        // The version is a parameter so the same operation is linted under 3.2.0 and 3.1.0.
        // form-data pairs encoding with prefixEncoding and mixed pairs it with itemEncoding, and
        // both are reported at encoding; related pairs prefixEncoding with itemEncoding and
        // passes.
        fun spec(version: String) = """
            openapi: $version
            info: {title: t, version: '1'}
            paths:
              /p:
                post:
                  requestBody:
                    content:
                      multipart/form-data: {schema: {type: object}, encoding: {a: {contentType: text/plain}}, prefixEncoding: [{contentType: text/plain}]}
                      multipart/mixed: {schema: {type: array}, encoding: {a: {contentType: text/plain}}, itemEncoding: {contentType: text/plain}}
                      multipart/related: {schema: {type: array}, prefixEncoding: [{contentType: text/plain}], itemEncoding: {contentType: text/plain}}
                  responses: {'200': {description: ok}}
        """
        val at = "#/paths/~1p/post/requestBody/content/"
        assertEquals(
            listOf("${at}multipart~1form-data/encoding", "${at}multipart~1mixed/encoding"),
            problems(spec("3.2.0"), "spec-no-invalid-encoding-combinations").pointers(),
        )
        // Under 3.1.0 nothing is expected for the same operation.
        assertEquals(emptyList(), problems(spec("3.1.0"), "spec-no-invalid-encoding-combinations").pointers())
    }

    @Test
    fun `struct checks required fields, types and known keys per version`() {
        val v30 = """
            openapi: 3.0.3
            info: {version: '1'}
            tags: [{name: a, summary: s}]
            components:
              schemas:
                F: {type: file}
        """
        // The 3.0.3 document lacks paths and info.title, uses type file and gives a tag a summary,
        // and each of these is expected. The missing fields are reported at the object that should
        // hold them.
        assertEquals(
            listOf(
                "#/" to "The field `paths` must be present on this level.",
                "#/info" to "The field `title` must be present on this level.",
                "#/components/schemas/F/type" to "Expected type `Schema` but got `file`",
                "#/tags/0/summary" to "Property `summary` is not expected here.",
            ),
            problems(v30, "struct").found(),
        )
        val v31 = "openapi: 3.1.0\ninfo: {title: t, version: '1'}\n"
        // In 3.1.0 paths may be absent, but at least one of paths, components or webhooks must be
        // present.
        assertEquals(listOf("#/" to "Must contain at least one of the following fields: paths, components, webhooks."), problems(v31, "struct").found())
        val v32 = """
            openapi: 3.2.0
            info: {title: t, version: '1'}
            swagger: '2.0'
            tags: [{name: a, summary: s}]
            paths:
              /p:
                get:
                  foo: 1
                  responses: {2xx: {description: ok}}
        """
        // In 3.2.0 the tag summary passes, while the unknown top-level swagger key, the unknown
        // operation field foo and the lower-case range key 2xx are expected.
        assertEquals(
            listOf(
                "#/swagger" to "Property `swagger` is not expected here.",
                "#/paths/~1p/get/foo" to "Property `foo` is not expected here.",
                "#/paths/~1p/get/responses/2xx" to "The field `2xx` is not allowed here.",
            ),
            problems(v32, "struct").found(),
        )
        val v2 = """
            swagger: '2.0'
            info: {title: t, version: '1'}
            paths:
              /p:
                post:
                  parameters: [{name: b, in: body, type: object}, {${'$'}ref: '#/parameters/Q'}]
                  responses: {'200': {description: ok}}
            parameters:
              Q: {name: q, in: query, type: string}
            securityDefinitions:
              k: {type: apiKey, name: k, in: header, flows: {}}
        """
        // For Swagger 2.0, a body parameter with type instead of schema is reported as a whole and
        // the $ref parameter passes. flows on an apiKey definition is unknown, and the message
        // adds a suggested name.
        assertEquals(
            listOf(
                "#/paths/~1p/post/parameters/0" to "Invalid parameter shape.",
                "#/securityDefinitions/k/flows" to "Property `flows` is not expected here.\n\nDid you mean: flow ?",
            ),
            problems(v2, "struct").found(),
        )
    }
}
