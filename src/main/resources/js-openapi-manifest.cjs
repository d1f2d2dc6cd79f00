// Lists what each loaded plugin offers: rule, preprocessor and decorator ids per OpenAPI version, presets and assertion names.
'use strict';

const { isObject, jsonCopy } = require('./js-plugin-bridge-common.cjs');

const VERSION_KEYS = ['oas2', 'oas3_0', 'oas3_1', 'oas3_2'];
const KINDS = { rules: 'ruleIds', preprocessors: 'preprocessorIds', decorators: 'decoratorIds' };

// "OAS3_1" (the Kotlin enum name) or "oas3_1" gives "oas3_1".
function versionKey(version) {
  const key = String(version || '').toLowerCase();
  if (!VERSION_KEYS.includes(key)) throw new Error(`Unknown OpenAPI version '${version}'`);
  return key;
}

// Entries under "oas3" apply to every 3.x version; an exact key such as "oas3_1" overrides them by name.
function entriesFor(plugin, kind, key) {
  const group = plugin.module[kind];
  if (group === undefined || group === null) return [];
  if (!isObject(group)) throw new Error(`Plugin '${plugin.id}': ${kind} must be an object keyed by OpenAPI version`);
  const merged = Object.assign({}, key.startsWith('oas3') ? group.oas3 : undefined, group[key]);
  return Object.entries(merged).map(([name, factory]) => {
    if (typeof factory !== 'function') {
      throw new Error(`Plugin '${plugin.id}': ${kind}.${key}.${name} must be a function`);
    }
    return { id: `${plugin.id}/${name}`, name, factory, plugin };
  });
}

function presetsOf(plugin) {
  const configs = plugin.module.configs;
  if (configs === undefined || configs === null) return {};
  if (!isObject(configs)) throw new Error(`Plugin '${plugin.id}': configs must be an object of named presets`);
  const presets = {};
  for (const [name, preset] of Object.entries(configs)) {
    if (!isObject(preset)) throw new Error(`Plugin '${plugin.id}': preset '${name}' must be an object`);
    presets[name] = jsonCopy(preset);
  }
  return presets;
}

function assertionNamesOf(plugin) {
  const assertions = plugin.module.assertions;
  if (assertions === undefined || assertions === null) return [];
  if (!isObject(assertions)) throw new Error(`Plugin '${plugin.id}': assertions must be an object of functions`);
  return Object.entries(assertions).map(([name, fn]) => {
    if (typeof fn !== 'function') throw new Error(`Plugin '${plugin.id}': assertion '${name}' must be a function`);
    return `${plugin.id}/${name}`;
  });
}

function manifestOf(plugin) {
  const manifest = {
    id: plugin.id,
    rawPath: plugin.rawPath,
    absolutePath: plugin.absolutePath,
    presets: presetsOf(plugin),
    assertionNames: assertionNamesOf(plugin),
  };
  for (const key of VERSION_KEYS) {
    manifest[key] = {};
    for (const [kind, field] of Object.entries(KINDS)) {
      manifest[key][field] = entriesFor(plugin, kind, key).map((entry) => entry.id);
    }
  }
  return manifest;
}

// Picks the enabled entries of one kind, in the order of the enabled id list.
function enabledEntries(plugins, kind, key, enabledIds) {
  const byId = new Map();
  for (const plugin of plugins) {
    for (const entry of entriesFor(plugin, kind, key)) byId.set(entry.id, entry);
  }
  return (enabledIds || []).map((id) => {
    if (!byId.has(id)) throw new Error(`No loaded plugin offers ${kind.replace(/s$/, '')} '${id}' for ${key}`);
    return byId.get(id);
  });
}

module.exports = { versionKey, manifestOf, enabledEntries };
