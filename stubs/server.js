// Stand-in of the media server, for running and testing the app here; it is not the real server.
// HTTPS on 443: get_stream2.php?id=<code> answers from streams.json, any other path is a file in
// public/. socket.io over HTTPS on 3000: prints each "estado" it receives, and sends each line typed
// on standard input, "<code> <message>", as event "boton_<code>" carrying that message.
const fs = require('fs'), path = require('path'), https = require('https');
const { execFileSync } = require('child_process');

const certs = path.join(__dirname, 'cert'), key = path.join(certs, 'key.pem'), crt = path.join(certs, 'cert.pem');
if (!fs.existsSync(path.join(certs, 'truststore.p12'))) {
  fs.mkdirSync(certs, { recursive: true });
  execFileSync('openssl', ['req', '-x509', '-newkey', 'rsa:2048', '-nodes', '-days', '3650', '-keyout', key, '-out', crt,
    '-subj', '/CN=media-server.example', '-addext', 'subjectAltName=DNS:media-server.example'], { stdio: 'ignore' });
  execFileSync('keytool', ['-importcert', '-noprompt', '-alias', 'media-server', '-file', crt, '-storetype', 'PKCS12',
    '-keystore', path.join(certs, 'truststore.p12'), '-storepass', 'changeit'], { stdio: 'ignore' });
}
const tls = { key: fs.readFileSync(key), cert: fs.readFileSync(crt) };
const table = require('./streams.json');
const types = { '.mp4': 'video/mp4', '.m3u8': 'application/vnd.apple.mpegurl', '.ts': 'video/mp2t', '.png': 'image/png' };

let listening = 0;
const ready = () => { if (++listening === 2) console.log('ready'); };

https.createServer(tls, (req, res) => {
  const url = new URL(req.url, 'https://media-server.example');
  console.log('GET ' + req.url);
  if (url.pathname === '/get_stream2.php') {
    res.writeHead(200, { 'Content-Type': 'application/json' });
    res.end(JSON.stringify(table[url.searchParams.get('id')] || { stream: 'false', img: '', reboot: '' }));
    return;
  }
  fs.readFile(path.join(__dirname, 'public', path.normalize(url.pathname)), (err, data) => {
    res.writeHead(err ? 404 : 200, { 'Content-Type': types[path.extname(url.pathname)] || 'text/plain' });
    res.end(err ? 'not found' : data);
  });
}).listen(443, ready);

const io = require('socket.io')(https.createServer(tls).listen(3000, ready));
io.on('connection', (socket) => {
  console.log('connection');
  socket.on('estado', (text) => console.log('estado ' + text));
});
require('readline').createInterface({ input: process.stdin }).on('line', (line) => {
  const [, code, message] = line.match(/^(\S+) (.*)$/) || [];
  if (code) io.emit('boton_' + code, message);
});
