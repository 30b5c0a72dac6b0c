// Stand-in for the app's own web API: the maker's server, which is not served anywhere. It has only
// the calls that BaseStoreManager makes: a sign-in that hands out a session cookie, the newest base
// version for an app version, and a base's schema for a signed-in session. Each base is a data file,
// bases/<version>.json, whose "$app_versions" lists the app versions it serves.
const crypto = require('crypto');
const express = require('express');
const fs = require('fs');
const path = require('path');

const basesDir = path.join(__dirname, 'bases');
const sessions = new Set();

function readBase(version) {
  return JSON.parse(fs.readFileSync(path.join(basesDir, version + '.json'), 'utf8'));
}

function newer(a, b) {
  const x = a.split('.').map(Number), y = b.split('.').map(Number);
  for (let i = 0; i < 3; i++) {
    if ((x[i] || 0) !== (y[i] || 0)) return (x[i] || 0) > (y[i] || 0);
  }
  return false;
}

const app = express();

app.post('/auth/session', (req, res) => {
  const session = crypto.randomBytes(16).toString('hex');
  sessions.add(session);
  res.cookie('session', session, {path: '/', httpOnly: true}).json({ok: true});
});

app.get('/base/update', (req, res) => {
  let newest = null;
  for (const file of fs.readdirSync(basesDir).filter(f => f.endsWith('.json'))) {
    const version = file.slice(0, -5);
    if (readBase(version).$app_versions.includes(req.query.app_version) && (!newest || newer(version, newest))) {
      newest = version;
    }
  }
  if (!newest) return res.status(404).json({error: 'not_found', reason: 'no base for app ' + req.query.app_version});
  res.json({base_version: newest});
});

app.get('/base/:version', (req, res) => {
  const cookie = /(?:^|;\s*)session=([^;]+)/.exec(req.headers.cookie || '');
  if (!cookie || !sessions.has(cookie[1])) return res.status(401).json({error: 'unauthorized'});
  if (!/^\d+\.\d+\.\d+$/.test(req.params.version) || !fs.existsSync(path.join(basesDir, req.params.version + '.json'))) {
    return res.status(404).json({error: 'not_found', reason: 'no base ' + req.params.version});
  }
  res.json(readBase(req.params.version));
});

module.exports = app;
