// Stand-in for the FenroVel chat UI server (the product's Next.js app is not in this repository).
// Node, no packages: answers what the plugin asks of it on port 54112 and keeps the settings it is sent.
const http = require('http');
const crypto = require('crypto');

const PORT = 54112;
const started = Date.now();
const distinctId = crypto.randomUUID();
const settings = {};

const server = http.createServer((req, res) => {
  const parts = new URL(req.url, 'http://localhost').pathname.split('/').filter(Boolean);
  const send = (status, type, body) => {
    res.writeHead(status, { 'Content-Type': type });
    res.end(body);
  };

  if (req.method === 'GET' && parts.join('/') === 'api/distinct_id') {
    return send(200, 'application/json', JSON.stringify({ distinctId }));
  }
  if (req.method === 'GET' && parts.length === 1 && /^\d+$/.test(parts[0])) {
    return send(200, 'text/html', `<!DOCTYPE html><html><head><title>FenroVel</title></head>` +
      `<body><h1>FenroVel</h1><p>Chat UI stand-in for the local API on port ${parts[0]}</p></body></html>`);
  }
  if (req.method === 'POST' && parts.length === 3 && /^\d+$/.test(parts[0]) && parts[1] === 'api' && parts[2] === 'settings') {
    let body = '';
    req.on('data', (chunk) => { body += chunk; });
    req.on('end', () => {
      try {
        settings[parts[0]] = JSON.parse(body);
      } catch (e) {
        return send(400, 'text/plain', 'Invalid JSON');
      }
      console.log(`Settings received for port ${parts[0]}: ${body}`);
      send(200, 'application/json', JSON.stringify({ ok: true }));
    });
    return;
  }
  send(404, 'text/plain', 'Not found');
});

server.listen(PORT, () => console.log(`Ready in ${Date.now() - started}ms`));
