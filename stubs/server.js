// Stand-in for the hosted Parse backend that the app was written for: the real parse-server from the
// npm registry on this machine's PostgreSQL, set up as hosted Parse served the app: clients may create
// classes and send pushes, files are kept on disk. Delivery to devices (GCM/APNs) is a device service:
// the push adapter below is a plain stand-in that delivers nothing; parse-server keeps each push in _PushStatus.
const express = require('express');
const { ParseServer } = require('parse-server');
const FileSystemAdapter = require('@parse/fs-files-adapter');

const masterKey = 'hashtaghelper-master';
const pushAdapter = {
  getValidPushTypes: () => ['android', 'ios'],
  send: (body, installations) => Promise.resolve(installations.map(device => ({ transmitted: false, device }))),
};

const server = new ParseServer({
  databaseURI: process.env.DATABASE_URI || 'postgres://parse:parse@localhost:5432/parse',
  appId: 'hashtaghelper',
  clientKey: 'hashtaghelper-client',
  masterKey,
  serverURL: 'http://localhost:1337/parse',
  allowClientClassCreation: true,
  enforcePrivateUsers: false,
  filesAdapter: new FileSystemAdapter(),
  push: { adapter: pushAdapter },
});

const app = express();
// Hosted Parse's "client push": parse-server wants the master key on POST /push
app.post('/parse/push', (req, res, next) => {
  req.headers['x-parse-master-key'] = masterKey;
  next();
});
server.start().then(() => {
  app.use('/parse', server.app);
  app.listen(1337, 'localhost', () => console.log('parse-server on http://localhost:1337/parse'));
});
