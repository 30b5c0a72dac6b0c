// Starts the two servers that initSync talks to, on 127.0.0.1:
// - the CouchDB-style database (served npm packages, data kept in memory) on COUCH_PORT, 5984 by default;
// - the web API stand-in (webapi.js) on API_PORT, 5500 by default.
const express = require('express');
const expressPouchDB = require('express-pouchdb');
const PouchDB = require('pouchdb-core').plugin(require('pouchdb-adapter-memory'));

express().use(expressPouchDB(PouchDB.defaults({adapter: 'memory'}), {mode: 'minimumForPouchDB'}))
  .listen(process.env.COUCH_PORT || 5984, '127.0.0.1');
require('./webapi').listen(process.env.API_PORT || 5500, '127.0.0.1');
