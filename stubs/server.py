# The radio's server, a stand-in for the app's back end: it answers only what the app calls, from the
# files in its data folder, and keeps the messages that it is sent in a store folder.
# Usage: python3 stubs/server.py [DATA_DIR [STORE_DIR]]; it listens on 127.0.0.1:3000, and over TLS on
# 127.0.0.2:3000 for app.example (app.example.pem: its key and self-signed certificate, which trust.p12 holds).
import email.parser, json, os, re, ssl, sys, tempfile, threading
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer

DATA = sys.argv[1] if len(sys.argv) > 1 else os.path.join(os.path.dirname(__file__), 'data')
STORE = sys.argv[2] if len(sys.argv) > 2 else tempfile.mkdtemp()


def load(name):
    with open(os.path.join(DATA, name)) as f:
        return json.load(f)


class Handler(BaseHTTPRequestHandler):
    def answer(self, code, body, kind='application/json'):
        if not isinstance(body, bytes):
            body = json.dumps(body).encode()
        self.send_response(code)
        self.send_header('Content-Type', kind)
        self.send_header('Content-Length', str(len(body)))
        self.end_headers()
        self.wfile.write(body)

    def do_GET(self):
        radio = re.fullmatch(r'/api/configuration/(\d+)', self.path)
        if radio:
            return self.answer(200, [c for c in load('radios.json') if str(c['id']) == radio[1]])
        radio = re.fullmatch(r'/v2/sponsors/(\d+)', self.path)
        if radio:
            return self.answer(200, {'sponsors': load('sponsors.json').get(radio[1], [])})
        image = re.fullmatch(r'/api/storage/images/([\w.-]+)', self.path)
        path = image and os.path.join(DATA, 'images', image[1])
        if path and os.path.isfile(path):
            with open(path, 'rb') as f:
                return self.answer(200, f.read(), 'image/png')
        self.answer(404, {'error': 'not found'})

    def do_PUT(self):
        if self.path != '/api/message':
            return self.answer(404, {'error': 'not found'})
        body = self.rfile.read(int(self.headers['Content-Length']))
        head = b'Content-Type: ' + self.headers['Content-Type'].encode() + b'\r\n\r\n'
        folder = os.path.join(STORE, str(len(os.listdir(STORE)) + 1))
        os.makedirs(folder)
        kept = {}
        for part in email.parser.BytesParser().parsebytes(head + body).get_payload():
            name, data = part.get_param('name', header='content-disposition'), part.get_payload(decode=True)
            if part.get_filename():
                path = os.path.join(folder, name + '-' + os.path.basename(part.get_filename()))
                with open(path, 'wb') as f:
                    f.write(data)
                kept[name] = {'file': path, 'bytes': len(data)}
            else:
                kept[name] = data.decode()
        with open(os.path.join(folder, 'message.json'), 'w') as f:
            json.dump(kept, f)
        self.answer(200, kept)


tls = ThreadingHTTPServer(('127.0.0.2', 3000), Handler)
context = ssl.SSLContext(ssl.PROTOCOL_TLS_SERVER)
context.load_cert_chain(os.path.join(os.path.dirname(__file__), 'app.example.pem'))
tls.socket = context.wrap_socket(tls.socket, server_side=True)
threading.Thread(target=tls.serve_forever, daemon=True).start()
ThreadingHTTPServer(('127.0.0.1', 3000), Handler).serve_forever()
