// Shared helpers for the plugin bridge: line-based stdin/stdout I/O, JSON pointer helpers and error replies.
'use strict';

const readline = require('readline');
const util = require('util');

// Plugins may log freely; stdout carries only reply lines, so console output goes to stderr. The Kotlin
// side keeps all of stderr for its failure message, so output is capped.
let stderrBudget = 32 * 1024;

function log(...args) {
  if (stderrBudget <= 0) return;
  const text = util.format(...args).slice(0, stderrBudget) + '\n';
  stderrBudget -= text.length;
  process.stderr.write(text);
}

const writeStdout = process.stdout.write.bind(process.stdout);

function keepStdoutForReplies() {
  process.stdout.write = (chunk) => { log(String(chunk).replace(/\n$/, '')); return true; };
  for (const method of ['log', 'info', 'debug', 'warn', 'error', 'trace']) console[method] = log;
  process.on('uncaughtException', (err) => log('bridge: uncaught', err && err.stack || err));
  process.on('unhandledRejection', (err) => log('bridge: unhandled rejection', err && err.stack || err));
}

function oneLine(text) {
  return String(text).replace(/\s*[\r\n]+\s*/g, ' ').trim() || 'Unknown bridge error';
}

function errorReply(err) {
  return { error: oneLine(err && err.message !== undefined ? err.message : err) };
}

function writeReply(reply) {
  let line;
  try {
    line = JSON.stringify(reply);
  } catch (err) {
    line = JSON.stringify(errorReply(new Error(`Reply could not be written as JSON: ${err.message}`)));
  }
  writeStdout(line + '\n');
}

// Reads one JSON request per line and writes exactly one reply line per request, in order.
function startLineLoop(handle) {
  keepStdoutForReplies();
  let queue = Promise.resolve();
  const input = readline.createInterface({ input: process.stdin, crlfDelay: Infinity });
  input.on('line', (line) => {
    if (!line.trim()) return;
    queue = queue.then(async () => {
      let reply;
      try {
        let request;
        try {
          request = JSON.parse(line);
        } catch (err) {
          throw new Error(`Request line is not valid JSON: ${err.message}`);
        }
        reply = await handle(request);
      } catch (err) {
        log('bridge:', err && err.message !== undefined ? err.message : err);
        reply = errorReply(err);
      }
      writeReply(reply);
    });
  });
  input.on('close', () => queue.then(() => process.exit(0)));
}

// Runs fn and prefixes any error it throws with label, so the reply names the plugin.
async function withLabel(label, fn) {
  try {
    return await fn();
  } catch (err) {
    throw new Error(`${label}: ${err && err.message !== undefined ? err.message : err}`);
  }
}

function isObject(value) {
  return value !== null && typeof value === 'object' && !Array.isArray(value);
}

function asList(value) {
  if (value === undefined || value === null) return [];
  return Array.isArray(value) ? value : [value];
}

function jsonCopy(value) {
  return value === undefined ? undefined : JSON.parse(JSON.stringify(value));
}

function escapeToken(key) {
  return String(key).replace(/~/g, '~0').replace(/\//g, '~1');
}

function childPointer(pointer, key) {
  return `${pointer || ''}/${escapeToken(key)}`;
}

function pointerTokens(pointer) {
  if (!pointer || pointer === '/') return [];
  return pointer.replace(/^\//, '').split('/')
    .map((token) => token.replace(/~1/g, '/').replace(/~0/g, '~'));
}

function valueAt(document, pointer) {
  let value = document;
  for (const token of pointerTokens(pointer)) {
    if (value === null || typeof value !== 'object' || !(token in value)) return undefined;
    value = value[token];
  }
  return value;
}

// A location names a node by source and JSON pointer; child() steps into a property.
function makeLocation(source, pointer) {
  return {
    source,
    pointer: pointer || '',
    child: (...keys) => makeLocation(source, keys.flat().reduce(childPointer, pointer || '')),
  };
}

module.exports = {
  startLineLoop, log, errorReply, oneLine, withLabel,
  isObject, asList, jsonCopy, childPointer, valueAt, makeLocation,
};
