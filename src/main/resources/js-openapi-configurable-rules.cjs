// Runs the configurable rules ("rule/..." entries) the Kotlin side sends: subject selection, where-conditions, assertions, messages.
'use strict';

const { isObject, asList } = require('./js-plugin-bridge-common.cjs');
const { runAssertion, toRegExp } = require('./js-plugin-assertions.cjs');

// Assertions that check each key of a node on its own when no property is named.
const PER_KEY = new Set(['pattern', 'notPattern', 'casing', 'enum', 'const']);

function readSubject(ruleId, subject, label) {
  if (!isObject(subject) || typeof subject.type !== 'string' || !subject.type) {
    throw new Error(`${ruleId}: ${label} needs a type`);
  }
  return {
    type: subject.type,
    property: asList(subject.property).map(String),
    filterInParentKeys: asList(subject.filterInParentKeys).map(String),
    filterOutParentKeys: asList(subject.filterOutParentKeys).map(String),
    matchParentKeys: subject.matchParentKeys,
  };
}

function readAssertions(ruleId, assertions, label) {
  if (!isObject(assertions) || Object.keys(assertions).length === 0) {
    throw new Error(`${ruleId}: ${label} needs at least one assertion`);
  }
  return assertions;
}

function readRule(rule) {
  const options = rule.options || {};
  return {
    ruleId: rule.ruleId,
    severity: rule.severity,
    message: rule.message,
    declarationOrder: rule.declarationOrder || 0,
    subject: readSubject(rule.ruleId, options.subject, 'subject'),
    assertions: readAssertions(rule.ruleId, options.assertions, 'assertions'),
    where: asList(options.where).map((condition, index) => ({
      subject: readSubject(rule.ruleId, condition && condition.subject, `where[${index}].subject`),
      assertions: readAssertions(rule.ruleId, condition && condition.assertions, `where[${index}].assertions`),
    })),
    suggest: asList(options.suggest).map(String),
    reference: typeof options.reference === 'string' ? options.reference : undefined,
  };
}

// A node passes when its own key or its parent's key satisfies the filters.
function matchesParentKeys(subject, record) {
  const keys = [record.key, record.parent && record.parent.key].filter((key) => key !== undefined).map(String);
  if (subject.filterInParentKeys.length && !keys.some((key) => subject.filterInParentKeys.includes(key))) return false;
  if (subject.filterOutParentKeys.length && keys.some((key) => subject.filterOutParentKeys.includes(key))) return false;
  if (subject.matchParentKeys && !keys.some((key) => toRegExp(subject.matchParentKeys).test(key))) return false;
  return true;
}

// The values an assertion looks at: each named property ($key is the node's own key), else the node's keys.
function targetsOf(record, subject, name) {
  if (subject.property.length) {
    return subject.property.map((property) => (property === '$key'
      ? { value: record.key, location: record.location }
      : { value: record.node[property], location: record.location.child(property) }));
  }
  if (Array.isArray(record.node)) return [{ value: record.node, location: record.location }];
  if (name === 'ref' || name.includes('/')) return [{ value: record.node, location: record.location }];
  const keys = Object.keys(record.node);
  if (PER_KEY.has(name)) return keys.map((key) => ({ value: key, location: record.location.child(key) }));
  return [{ value: keys, location: record.location }];
}

async function failuresOf(plugins, record, subject, assertions) {
  const failures = [];
  for (const [name, expected] of Object.entries(assertions)) {
    for (const target of targetsOf(record, subject, name)) {
      failures.push(...await runAssertion(plugins, name, target.value, expected, target.location));
    }
  }
  return failures;
}

// Each condition must match the node or one of its ancestors, below the one the previous condition matched.
async function matchesWhere(plugins, record, where) {
  const chain = [];
  for (let current = record; current; current = current.parent) chain.unshift(current);
  let start = 0;
  for (const condition of where) {
    let found = -1;
    for (let position = start; position < chain.length && found < 0; position++) {
      const candidate = chain[position];
      if (candidate.type === condition.subject.type && matchesParentKeys(condition.subject, candidate) &&
        (await failuresOf(plugins, candidate, condition.subject, condition.assertions)).length === 0) {
        found = position;
      }
    }
    if (found < 0) return false;
    start = found + 1;
  }
  return true;
}

function render(template, values) {
  return template.replace(/\{\{(\w+)\}\}/g, (match, name) => (values[name] === undefined ? '' : String(values[name])));
}

// Runs every rule that is not off over the index; problems come in declaration order, one per failing pointer.
async function runConfigurableRules(plugins, configurableRules, index) {
  const rules = (configurableRules || []).filter((rule) => rule.severity !== 'off')
    .map(readRule).sort((a, b) => a.declarationOrder - b.declarationOrder);
  const problems = [];
  for (const rule of rules) {
    const candidates = rule.subject.type === 'any' ? index.nodes : index.byType.get(rule.subject.type) || [];
    for (const record of candidates) {
      if (!matchesParentKeys(rule.subject, record) || !await matchesWhere(plugins, record, rule.where)) continue;
      const groups = new Map();
      for (const failure of await failuresOf(plugins, record, rule.subject, rule.assertions)) {
        const at = `${failure.location.source}#${failure.location.pointer}`;
        if (!groups.has(at)) groups.set(at, { location: failure.location, messages: [] });
        groups.get(at).messages.push(failure.message || 'Assertion failed');
      }
      for (const { location, messages } of groups.values()) {
        const subjectText = `${rule.subject.type}${rule.subject.property.length ? ` ${rule.subject.property.join(', ')}` : ''}`;
        const template = rule.message || `${rule.ruleId} failed because the ${subjectText} didn't meet the assertions: {{problems}}`;
        problems.push({
          ruleId: rule.ruleId,
          message: render(template, {
            problems: messages.join('; '), assertionName: rule.ruleId, ruleId: rule.ruleId, nodeType: record.type,
            key: record.key, property: rule.subject.property.join(', '), pointer: location.pointer, source: location.source,
          }),
          severity: rule.severity,
          source: location.source,
          pointer: location.pointer,
          suggest: rule.suggest,
          reference: rule.reference,
        });
      }
    }
  }
  return problems;
}

module.exports = { runConfigurableRules };
