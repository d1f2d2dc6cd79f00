// Indexes an OpenAPI document's nodes by type (Root, PathItem, Operation, Schema, ...) with source and JSON pointer, and resolves $refs.
'use strict';

const path = require('path');
const { isObject, childPointer, valueAt, makeLocation } = require('./js-plugin-bridge-common.cjs');

const METHODS2 = ['get', 'put', 'post', 'delete', 'options', 'head', 'patch'];
const METHODS3 = [...METHODS2, 'trace', 'query'];
const methods = (list) => Object.fromEntries(list.map((method) => [method, 'Operation']));

// Each type lists its known properties (props), the type of every entry (map / list), or both.
const SCHEMA = {
  props: {
    properties: 'SchemaProperties', patternProperties: 'SchemaProperties', $defs: 'SchemaProperties',
    dependentSchemas: 'SchemaProperties', definitions: 'SchemaProperties',
    items: 'Schema', additionalItems: 'Schema', additionalProperties: 'Schema', not: 'Schema', contains: 'Schema',
    if: 'Schema', then: 'Schema', else: 'Schema', propertyNames: 'Schema', unevaluatedItems: 'Schema',
    unevaluatedProperties: 'Schema', contentSchema: 'Schema',
    allOf: 'SchemaList', anyOf: 'SchemaList', oneOf: 'SchemaList', prefixItems: 'SchemaList',
    discriminator: 'Discriminator', xml: 'Xml', externalDocs: 'ExternalDocs',
  },
};

const COMMON = {
  Info: { props: { contact: 'Contact', license: 'License' } },
  Contact: {}, License: {}, ExternalDocs: {}, Discriminator: {}, Xml: {},
  TagList: { list: 'Tag' }, Tag: { props: { externalDocs: 'ExternalDocs' } },
  SecurityRequirementList: { list: 'SecurityRequirement' }, SecurityRequirement: {},
  Paths: { map: 'PathItem' },
  ParameterList: { list: 'Parameter' },
  Responses: { map: 'Response' },
  HeadersMap: { map: 'Header' },
  Schema: SCHEMA,
  SchemaProperties: { map: 'Schema' },
  SchemaList: { list: 'Schema' },
  NamedSchemas: { map: 'Schema' }, NamedParameters: { map: 'Parameter' }, NamedResponses: { map: 'Response' },
  NamedSecuritySchemes: { map: 'SecurityScheme' },
};

const TYPES = {
  oas2: {
    ...COMMON,
    Root: {
      props: {
        info: 'Info', paths: 'Paths', definitions: 'NamedSchemas', parameters: 'NamedParameters',
        responses: 'NamedResponses', securityDefinitions: 'NamedSecuritySchemes',
        security: 'SecurityRequirementList', tags: 'TagList', externalDocs: 'ExternalDocs',
      },
    },
    PathItem: { props: { ...methods(METHODS2), parameters: 'ParameterList' } },
    Operation: {
      props: {
        parameters: 'ParameterList', responses: 'Responses', security: 'SecurityRequirementList',
        externalDocs: 'ExternalDocs',
      },
    },
    Parameter: { props: { schema: 'Schema', items: 'Items' } },
    Items: { props: { items: 'Items' } },
    Response: { props: { schema: 'Schema', headers: 'HeadersMap', examples: 'Examples' } },
    Examples: {},
    Header: { props: { items: 'Items' } },
    SecurityScheme: {},
  },
  oas3: {
    ...COMMON,
    Root: {
      props: {
        info: 'Info', servers: 'ServerList', paths: 'Paths', webhooks: 'WebhooksMap', components: 'Components',
        security: 'SecurityRequirementList', tags: 'TagList', externalDocs: 'ExternalDocs',
      },
    },
    ServerList: { list: 'Server' },
    Server: { props: { variables: 'ServerVariablesMap' } },
    ServerVariablesMap: { map: 'ServerVariable' }, ServerVariable: {},
    WebhooksMap: { map: 'PathItem' },
    PathItem: {
      props: {
        ...methods(METHODS3), parameters: 'ParameterList', servers: 'ServerList',
        additionalOperations: 'OperationsMap',
      },
    },
    OperationsMap: { map: 'Operation' },
    Operation: {
      props: {
        parameters: 'ParameterList', requestBody: 'RequestBody', responses: 'Responses', callbacks: 'CallbacksMap',
        security: 'SecurityRequirementList', servers: 'ServerList', externalDocs: 'ExternalDocs',
      },
    },
    Parameter: { props: { schema: 'Schema', content: 'MediaTypesMap', examples: 'ExamplesMap' } },
    RequestBody: { props: { content: 'MediaTypesMap' } },
    MediaTypesMap: { map: 'MediaType' },
    MediaType: { props: { schema: 'Schema', itemSchema: 'Schema', examples: 'ExamplesMap', encoding: 'EncodingMap' } },
    EncodingMap: { map: 'Encoding' },
    Encoding: { props: { headers: 'HeadersMap' } },
    ExamplesMap: { map: 'Example' }, Example: {},
    Response: { props: { headers: 'HeadersMap', content: 'MediaTypesMap', links: 'LinksMap' } },
    Header: { props: { schema: 'Schema', content: 'MediaTypesMap', examples: 'ExamplesMap' } },
    LinksMap: { map: 'Link' }, Link: { props: { server: 'Server' } },
    CallbacksMap: { map: 'Callback' }, Callback: { map: 'PathItem' },
    SecurityScheme: { props: { flows: 'OAuth2Flows' } }, OAuth2Flows: {},
    Components: {
      props: {
        schemas: 'NamedSchemas', responses: 'NamedResponses', parameters: 'NamedParameters',
        examples: 'ExamplesMap', requestBodies: 'NamedRequestBodies', headers: 'HeadersMap',
        securitySchemes: 'NamedSecuritySchemes', links: 'LinksMap', callbacks: 'CallbacksMap',
        pathItems: 'WebhooksMap', mediaTypes: 'MediaTypesMap',
      },
    },
    NamedRequestBodies: { map: 'RequestBody' },
  },
};

function typesFor(versionKey) {
  return versionKey === 'oas2' ? TYPES.oas2 : TYPES.oas3;
}

function splitRef(ref) {
  const hash = ref.indexOf('#');
  const file = hash < 0 ? ref : ref.slice(0, hash);
  let pointer = hash < 0 ? '' : ref.slice(hash + 1);
  try { pointer = decodeURIComponent(pointer); } catch (err) { /* keep the raw pointer */ }
  return { file, pointer };
}

// Finds the target of a $ref: a pointer into the same source, or into one of the external documents.
function makeResolver(document, source, externalDocuments) {
  const documents = new Map([[source, document]]);
  for (const external of externalDocuments || []) documents.set(external.source, external.document);
  return (ref, fromSource = source) => {
    const { file, pointer } = splitRef(ref);
    const targetSource = file ? path.resolve(path.dirname(path.resolve(fromSource || '.')), file) : fromSource;
    if (!documents.has(targetSource)) return undefined;
    const node = valueAt(documents.get(targetSource), pointer);
    return node === undefined ? undefined : { node, source: targetSource, pointer, location: makeLocation(targetSource, pointer) };
  };
}

// Walks the document in order and records enter/leave events for every typed node. Local $refs are
// not followed (their targets are walked where they are defined); refs into external documents are
// walked once, under the external source and pointer.
function indexDocument(document, versionKey, source, externalDocuments) {
  const types = typesFor(versionKey);
  const resolve = makeResolver(document, source, externalDocuments);
  const events = [];
  const byType = new Map();
  const walkedExternal = new Set();

  function walk(value, type, nodeSource, pointer, key, parent) {
    if (!isObject(value) && !(Array.isArray(value) && types[type] && types[type].list)) return;
    if (isObject(value) && typeof value.$ref === 'string') {
      const { file } = splitRef(value.$ref);
      const target = file ? resolve(value.$ref, nodeSource) : undefined;
      const seenKey = target && `${type} ${target.source}#${target.pointer}`;
      if (target && !walkedExternal.has(seenKey)) {
        walkedExternal.add(seenKey);
        walk(target.node, type, target.source, target.pointer, key, parent);
      }
      return;
    }
    const definition = types[type] || {};
    const record = { type, node: value, source: nodeSource, pointer, key, parent, location: makeLocation(nodeSource, pointer) };
    events.push({ phase: 'enter', record });
    if (!byType.has(type)) byType.set(type, []);
    byType.get(type).push(record);
    if (Array.isArray(value)) {
      value.forEach((item, index) => walk(item, definition.list, nodeSource, childPointer(pointer, index), index, record));
    } else {
      for (const [childKey, child] of Object.entries(value)) {
        const props = definition.props || {};
        let childType = Object.prototype.hasOwnProperty.call(props, childKey) ? props[childKey] : undefined;
        if (!childType && definition.map && !childKey.startsWith('x-')) childType = definition.map;
        if (childType === 'SchemaList' && !Array.isArray(child)) childType = 'Schema';
        if (childType === 'Schema' && Array.isArray(child)) childType = 'SchemaList';
        if (childType) walk(child, childType, nodeSource, childPointer(pointer, childKey), childKey, record);
      }
    }
    events.push({ phase: 'leave', record });
  }

  walk(document, 'Root', source, '', undefined, undefined);
  return { events, byType, nodes: events.filter((event) => event.phase === 'enter').map((event) => event.record), resolve };
}

module.exports = { indexDocument };
