// Runs named assertion functions over values: the built-in ones used by configurable rules and the plugins' own (pluginId/name).
'use strict';

const { isObject, asList, makeLocation } = require('./js-plugin-bridge-common.cjs');

const CASES = {
  camelCase: /^[a-z][a-zA-Z0-9]*$/,
  PascalCase: /^[A-Z][a-zA-Z0-9]*$/,
  'kebab-case': /^[a-z][a-z0-9]*(-[a-z0-9]+)*$/,
  snake_case: /^[a-z][a-z0-9]*(_[a-z0-9]+)*$/,
  'MACRO_CASE': /^[A-Z][A-Z0-9]*(_[A-Z0-9]+)*$/,
  'COBOL-CASE': /^[A-Z][A-Z0-9]*(-[A-Z0-9]+)*$/,
  flatcase: /^[a-z][a-z0-9]*$/,
};

// "/abc/i" style strings keep their flags; other strings are used as the pattern itself.
function toRegExp(pattern) {
  const literal = /^\/(.*)\/([a-z]*)$/s.exec(String(pattern));
  return literal ? new RegExp(literal[1], literal[2]) : new RegExp(String(pattern));
}

const isEmpty = (value) => value === undefined || value === null || value === '' ||
  (Array.isArray(value) && value.length === 0) || (isObject(value) && Object.keys(value).length === 0);
const keysOf = (value) => (isObject(value) ? Object.keys(value) : Array.isArray(value) ? value : []);
const show = (value) => JSON.stringify(value);

// Each built-in returns a failure message, or nothing when the value passes. Options is the configured value.
const BUILT_INS = {
  defined: (value, expected) => {
    const defined = value !== undefined;
    if (expected === false && defined) return 'Should not be defined';
    if (expected !== false && !defined) return 'Should be defined';
  },
  undefined: (value, expected) => BUILT_INS.defined(value, expected === false),
  nonEmpty: (value, expected) => {
    if (expected !== false && isEmpty(value)) return 'Should not be empty';
    if (expected === false && !isEmpty(value)) return 'Should be empty';
  },
  required: (value, expected) => {
    const missing = asList(expected).filter((key) => !keysOf(value).includes(key));
    if (missing.length) return `Should have required properties: ${missing.join(', ')}`;
  },
  disallowed: (value, expected) => {
    const present = asList(expected).filter((key) => keysOf(value).includes(key));
    if (present.length) return `Should not have properties: ${present.join(', ')}`;
  },
  pattern: (value, expected) => {
    if (typeof value === 'string' && !toRegExp(expected).test(value)) return `"${value}" should match a regex ${expected}`;
  },
  notPattern: (value, expected) => {
    if (typeof value === 'string' && toRegExp(expected).test(value)) return `"${value}" should not match a regex ${expected}`;
  },
  enum: (value, expected) => {
    if (value !== undefined && !asList(expected).includes(value)) return `${show(value)} should be one of the predefined values: ${asList(expected).join(', ')}`;
  },
  const: (value, expected) => {
    if (value !== undefined && show(value) !== show(expected)) return `${show(value)} should be equal to ${show(expected)}`;
  },
  casing: (value, expected) => {
    if (!CASES[expected]) return `Unknown casing '${expected}'`;
    if (typeof value === 'string' && !CASES[expected].test(value)) return `"${value}" should use ${expected}`;
  },
  minLength: (value, expected) => {
    if ((typeof value === 'string' || Array.isArray(value)) && value.length < expected) return `Should have at least ${expected} characters or items`;
  },
  maxLength: (value, expected) => {
    if ((typeof value === 'string' || Array.isArray(value)) && value.length > expected) return `Should have at most ${expected} characters or items`;
  },
  sortOrder: (value, expected) => {
    if (!Array.isArray(value)) return;
    const direction = isObject(expected) ? expected.direction : expected;
    const property = isObject(expected) ? expected.property : undefined;
    const items = value.map((item) => (property && isObject(item) ? item[property] : item));
    const sorted = [...items].sort((a, b) => (a < b ? -1 : a > b ? 1 : 0));
    if (direction === 'desc') sorted.reverse();
    if (show(items) !== show(sorted)) return `Should be sorted in ${direction === 'desc' ? 'descending' : 'ascending'} order`;
  },
  mutuallyExclusive: (value, expected) => {
    const present = asList(expected).filter((key) => keysOf(value).includes(key));
    if (present.length > 1) return `${present.join(', ')} keys should be mutually exclusive`;
  },
  mutuallyRequired: (value, expected) => {
    const present = asList(expected).filter((key) => keysOf(value).includes(key));
    if (present.length > 0 && present.length < asList(expected).length) return `Properties ${asList(expected).join(', ')} are mutually required`;
  },
  requireAny: (value, expected) => {
    if (!asList(expected).some((key) => keysOf(value).includes(key))) return `Should have any of ${asList(expected).join(', ')}`;
  },
  ref: (value, expected) => {
    const ref = isObject(value) ? value.$ref : undefined;
    if (expected === true && ref === undefined) return 'Should use $ref';
    if (expected === false && ref !== undefined) return 'Should not use $ref';
    if (typeof expected === 'string' && (ref === undefined || !toRegExp(expected).test(ref))) return `$ref should match ${expected}`;
  },
};

function isBuiltIn(name) {
  return Object.prototype.hasOwnProperty.call(BUILT_INS, name);
}

function pluginAssertion(plugins, name) {
  const slash = String(name).indexOf('/');
  const plugin = slash > 0 && plugins.find((candidate) => candidate.id === name.slice(0, slash));
  const fn = plugin && isObject(plugin.module.assertions) ? plugin.module.assertions[name.slice(slash + 1)] : undefined;
  if (typeof fn !== 'function') throw new Error(`Unknown assertion '${name}'`);
  return { plugin, fn };
}

// A plugin assertion may return true/undefined (pass), false, a message string, or a list of
// {message, location?} objects (location: a location object or a pointer string).
function normalizeFailures(result, location) {
  if (result === undefined || result === null || result === true) return [];
  if (result === false) return [{ message: 'Assertion failed', location }];
  return asList(result).map((failure) => {
    if (typeof failure === 'string') return { message: failure, location };
    const given = failure.location;
    const at = typeof given === 'string' ? makeLocation(location.source, given)
      : isObject(given) ? makeLocation(given.source || location.source, given.pointer) : location;
    return { message: failure.message === undefined ? undefined : String(failure.message), location: at };
  });
}

// Returns [{message, location}] for one value; built-in names first, otherwise pluginId/name.
async function runAssertion(plugins, name, value, options, location) {
  if (isBuiltIn(name)) {
    const message = BUILT_INS[name](value, options);
    return message ? [{ message, location }] : [];
  }
  const { plugin, fn } = pluginAssertion(plugins, name);
  try {
    return normalizeFailures(await fn(value, options, location), location);
  } catch (err) {
    throw new Error(`Plugin '${plugin.id}' assertion '${name}' failed: ${err && err.message !== undefined ? err.message : err}`);
  }
}

// evaluateAssertions action: one plugin assertion over many {value, options, source, pointer} requests.
async function evaluateAssertions(plugins, assertionName, requests) {
  if (!assertionName) throw new Error('evaluateAssertions needs an assertionName');
  pluginAssertion(plugins, assertionName);
  const failures = [];
  for (const [index, request] of (requests || []).entries()) {
    const location = makeLocation(request.source, request.pointer);
    for (const failure of await runAssertion(plugins, assertionName, request.value, request.options || {}, location)) {
      failures.push({ index, message: failure.message, source: failure.location.source || request.source, pointer: failure.location.pointer });
    }
  }
  return { failures };
}

module.exports = { runAssertion, evaluateAssertions, toRegExp };
