// Entry script of the plugin bridge: reads one JSON request per stdin line, runs it, writes one JSON reply line to stdout.
//
// Plugin module shape (CommonJS; module.exports is this object, or a function returning it):
//   module.exports = {
//     id: 'my-plugin',                       // required, no '/'; every contributed id is 'my-plugin/<name>'
//     rules: {                               // keyed by version: oas2, oas3 (all 3.x), oas3_0, oas3_1, oas3_2
//       oas3: { 'operation-summary': (options) => ({
//         Operation: (node, ctx) => { if (!node.summary) ctx.report({ message: 'Add a summary' }); },
//       }) },
//     },
//     preprocessors: { oas3: { name: (options) => visitor } },   // may change nodes; run before rules
//     decorators: { oas3: { name: (options) => ({ Info: (info) => { info.title = 'New'; } }) } },  // run after rules
//     configs: { strict: { rules: { 'my-plugin/operation-summary': 'error' } } },  // presets, plain config maps
//     assertions: { name: (value, options, location) => true | false | 'message' | [{ message, location? }] },
//   };
// A visitor maps a node type (Root, Info, Paths, PathItem, Operation, Parameter, RequestBody, Responses,
// Response, MediaType, Schema, Components, Server, Tag, ... see js-openapi-node-index.cjs) to fn(node, ctx)
// or to { enter, leave }. ctx = { id, type, key, parent, location: { source, pointer, child(key) }, document,
// oasVersion, resolve(nodeWithRef) -> { node, location }, report({ message, location?, suggest?, reference? }) }
// where location is a pointer string or { source?, pointer }. Functions may return promises.
//
// Requests: { action: loadPlugins | lintOpenApiPlugins | evaluateAssertions, configDirectory, pluginReferences, ... }.
// Any failure gives the reply { error: 'one-line message' }.
'use strict';

const { startLineLoop } = require('./js-plugin-bridge-common.cjs');
const { loadPlugins } = require('./js-plugin-loader.cjs');
const { manifestOf } = require('./js-openapi-manifest.cjs');
const { lintOpenApi } = require('./js-openapi-plugin-runtime.cjs');
const { evaluateAssertions } = require('./js-plugin-assertions.cjs');

const actions = {
  loadPlugins: (plugins) => ({ plugins: plugins.map(manifestOf) }),
  lintOpenApiPlugins: (plugins, request) => lintOpenApi(plugins, request),
  evaluateAssertions: (plugins, request) => evaluateAssertions(plugins, request.assertionName, request.assertionRequests),
};

startLineLoop(async (request) => {
  const action = actions[request && request.action];
  if (!action) throw new Error(`Unknown bridge action '${request && request.action}'`);
  return action(loadPlugins(request.pluginReferences, request.configDirectory), request);
});
