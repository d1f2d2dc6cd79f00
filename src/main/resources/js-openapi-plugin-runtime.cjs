// Runs the enabled plugin preprocessors, rules and decorators over an OpenAPI document with typed visitors, collecting reported problems.
'use strict';

const { isObject, asList, makeLocation, withLabel } = require('./js-plugin-bridge-common.cjs');
const { versionKey, enabledEntries } = require('./js-openapi-manifest.cjs');
const { indexDocument } = require('./js-openapi-node-index.cjs');
const { runConfigurableRules } = require('./js-openapi-configurable-rules.cjs');

// A visitor maps a node type to fn(node, ctx) or to {enter, leave}.
function handlerOf(visitor, type, phase) {
  const entry = visitor[type];
  if (typeof entry === 'function') return phase === 'enter' ? entry : undefined;
  return isObject(entry) && typeof entry[phase] === 'function' ? entry[phase] : undefined;
}

function toLocation(given, fallback) {
  if (given === undefined || given === null) return fallback;
  if (typeof given === 'string') return makeLocation(fallback.source, given);
  return makeLocation(given.source || fallback.source, given.pointer === undefined ? fallback.pointer : given.pointer);
}

function makeContext(entry, record, index, document, key, problems) {
  return {
    id: entry.id,
    type: record.type,
    key: record.key,
    parent: record.parent && record.parent.node,
    location: record.location,
    document,
    oasVersion: key,
    resolve: (value) => {
      if (!isObject(value) || typeof value.$ref !== 'string') return { node: value, location: record.location };
      return index.resolve(value.$ref, record.source) || { node: undefined, location: undefined };
    },
    report: (problem) => {
      if (!isObject(problem) || problem.message === undefined) throw new Error('report() needs {message}');
      const location = toLocation(problem.location, record.location);
      problems.push({
        ruleId: entry.id,
        message: String(problem.message),
        source: location.source,
        pointer: location.pointer,
        suggest: asList(problem.suggest).map(String),
        reference: typeof problem.reference === 'string' ? problem.reference : undefined,
      });
    },
  };
}

// Creates each entry's visitor, then walks the document once, calling every visitor's handlers in entry order.
async function visit(entries, document, request, key, problems) {
  const index = indexDocument(document, key, request.source, request.externalDocuments);
  const visitors = [];
  for (const entry of entries) {
    const visitor = await withLabel(`Plugin '${entry.plugin.id}' ${entry.id}`, () => entry.factory({}));
    if (!isObject(visitor)) throw new Error(`Plugin '${entry.plugin.id}' ${entry.id} must return a visitor object`);
    visitors.push({ entry, visitor });
  }
  for (const { phase, record } of index.events) {
    for (const { entry, visitor } of visitors) {
      const handler = handlerOf(visitor, record.type, phase);
      if (!handler) continue;
      const ctx = makeContext(entry, record, index, document, key, problems);
      await withLabel(`Plugin '${entry.plugin.id}' ${entry.id} at ${record.pointer || '/'}`, () => handler(record.node, ctx));
    }
  }
  return index;
}

// lintOpenApiPlugins action: preprocessors, then rules and configurable rules, then decorators.
async function lintOpenApi(plugins, request) {
  if (!isObject(request.openApi)) throw new Error('lintOpenApiPlugins needs an openApi object');
  const key = versionKey(request.version);
  const document = request.openApi;
  const problems = [];
  for (const entry of enabledEntries(plugins, 'preprocessors', key, request.enabledPreprocessorIds)) {
    await visit([entry], document, request, key, problems);
  }
  const index = await visit(enabledEntries(plugins, 'rules', key, request.enabledRuleIds), document, request, key, problems);
  problems.push(...await runConfigurableRules(plugins, request.configurableRules, index));
  for (const entry of enabledEntries(plugins, 'decorators', key, request.enabledDecoratorIds)) {
    await visit([entry], document, request, key, problems);
  }
  return { openApi: document, problems };
}

module.exports = { lintOpenApi };
