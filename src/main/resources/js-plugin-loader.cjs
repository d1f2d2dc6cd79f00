// Resolves plugin references against the config directory, requires the plugin modules and checks their basic shape.
'use strict';

const fs = require('fs');
const path = require('path');
const { isObject } = require('./js-plugin-bridge-common.cjs');

// Loaded plugins by absolute path; node stays alive between requests, so each module loads once.
const cache = new Map();

function resolvePluginPath(reference, configDirectory) {
  const candidate = path.resolve(configDirectory, reference);
  if (fs.existsSync(candidate)) return candidate;
  try {
    return require.resolve(reference, { paths: [configDirectory] });
  } catch (err) {
    throw new Error(`Plugin '${reference}' was not found (looked for ${candidate} and a package of that name from ${configDirectory})`);
  }
}

function loadPlugin(reference, configDirectory) {
  if (typeof reference !== 'string' || !reference.trim()) {
    throw new Error(`Plugin reference must be a non-empty string, got ${JSON.stringify(reference)}`);
  }
  const absolutePath = resolvePluginPath(reference, configDirectory);
  if (!cache.has(absolutePath)) {
    let exported;
    try {
      exported = require(absolutePath);
      if (exported && exported.__esModule && exported.default) exported = exported.default;
      if (typeof exported === 'function') exported = exported();
    } catch (err) {
      throw new Error(`Plugin '${reference}' failed to load: ${err && err.message !== undefined ? err.message : err}`);
    }
    if (!isObject(exported)) {
      throw new Error(`Plugin '${reference}' must export an object, got ${typeof exported}`);
    }
    if (typeof exported.id !== 'string' || !exported.id.trim() || exported.id.includes('/')) {
      throw new Error(`Plugin '${reference}' must export a string id without '/'`);
    }
    cache.set(absolutePath, exported);
  }
  return { id: cache.get(absolutePath).id, rawPath: reference, absolutePath, module: cache.get(absolutePath) };
}

function loadPlugins(references, configDirectory) {
  const directory = path.resolve(configDirectory || process.cwd());
  const plugins = [];
  const seen = new Map();
  for (const plugin of (references || []).map((reference) => loadPlugin(reference, directory))) {
    if (seen.get(plugin.id) === plugin.absolutePath) continue;
    if (seen.has(plugin.id)) {
      throw new Error(`Plugin id '${plugin.id}' is used by both ${seen.get(plugin.id)} and ${plugin.absolutePath}`);
    }
    seen.set(plugin.id, plugin.absolutePath);
    plugins.push(plugin);
  }
  return plugins;
}

module.exports = { loadPlugins };
