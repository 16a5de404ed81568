// Stand-in for the hosted Parse backend: the real parse-server on PostgreSQL, set up as hosted Parse was
// (clients create classes and send pushes, files on disk). The push adapter stands in for delivery to
// devices (GCM/APNs) and delivers nothing; parse-server keeps each push in _PushStatus.
const express = require('express');
const { ParseServer } = require('parse-server');
const FileSystemAdapter = require('@parse/fs-files-adapter');

const masterKey = 'hashtaghelper-master';
const pushAdapter = {
  getValidPushTypes: () => ['android', 'ios'],
  send: (body, installations) => Promise.resolve(installations.map(device => ({ transmitted: false, device }))),
};

const server = new ParseServer({
  databaseURI: 'postgres://parse:parse@localhost:5432/parse',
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
