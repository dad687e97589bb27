# Stand-in for the streaming server: serves stubs/data.json over the routes the app uses.
import json, os, re, secrets, sys, time
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer

with open(os.path.join(os.path.dirname(os.path.abspath(__file__)), "data.json"), encoding="utf-8") as f:
    DATA = json.load(f)
TOKENS = {}   # live token -> user id
DEVICES = {}  # user id -> device sent at its last login
CHUNK = 64 * 1024

def public(u):
    d = {k: u[k] for k in ("id", "username", "display_name", "role", "allowed_series")}
    d["linked_device"] = DEVICES.get(u["id"])
    return d

def media_chunks(v, start, end):
    # No real media: byte i of a video is byte i of "madaflix:<id>:" repeated.
    pat = f"madaflix:{v['id']}:".encode()
    big = pat * (CHUNK // len(pat) + 2)
    while start <= end:
        n = min(CHUNK, end - start + 1)
        o = start % len(pat)
        yield big[o:o + n]
        start += n

class Handler(BaseHTTPRequestHandler):
    def log_message(self, *args):  # quiet: no access log
        pass

    def reply(self, code, obj):
        body = json.dumps(obj, ensure_ascii=False).encode()
        self.send_response(code)
        self.send_header("Content-Type", "application/json; charset=utf-8")
        self.send_header("Content-Length", str(len(body)))
        self.end_headers()
        self.wfile.write(body)

    def do_POST(self):
        raw = self.rfile.read(int(self.headers.get("Content-Length") or 0))
        if self.path != "/api/login":
            return self.route("POST")
        try:
            req = json.loads(raw or b"{}")
        except ValueError:
            req = {}
        u = next((u for u in DATA["users"] if u["username"] == req.get("username") and u["password"] == req.get("password")), None)
        if not u:
            return self.reply(401, {"ok": False, "message": "Nom d'utilisateur ou mot de passe incorrect"})
        token = secrets.token_hex(16)
        TOKENS[token], DEVICES[u["id"]] = u["id"], req.get("device")
        self.reply(200, {"ok": True, "token": token, "user": public(u)})

    def do_GET(self):
        self.route("GET")

    def route(self, method):
        auth = self.headers.get("Authorization", "")
        token = auth[7:] if auth.startswith("Bearer ") else None
        u = next((u for u in DATA["users"] if u["id"] == TOKENS.get(token)), None)
        if not u:
            return self.reply(401, {"message": "Session invalide"})
        path = self.path.split("?")[0]
        cat = re.fullmatch(r"/api/categories/([^/]+)/videos", path)
        media = re.fullmatch(r"/media/([^/]+)\.mp4", path)
        if method == "POST" and path == "/api/logout":
            TOKENS.pop(token, None)
            self.reply(200, {"ok": True})
        elif method == "GET" and path == "/api/me":
            self.reply(200, public(u))
        elif method == "GET" and path == "/api/categories":
            self.reply(200, DATA["categories"])
        elif method == "GET" and cat:
            if not any(c["id"] == cat[1] for c in DATA["categories"]):
                return self.reply(404, {"message": "Catégorie introuvable"})
            host = self.headers.get("Host") or "127.0.0.1:%d" % self.server.server_address[1]
            self.reply(200, [dict(v, size_bytes=str(v["size_bytes"]), file_url=f"http://{host}/media/{v['id']}.mp4")
                             for v in DATA["videos"] if v["category_id"] == cat[1]])
        elif method == "GET" and media:
            self.send_media(next((v for v in DATA["videos"] if v["id"] == media[1]), None))
        else:
            self.reply(404, {"message": "Introuvable"})

    def send_media(self, v):
        if not v:
            return self.reply(404, {"message": "Vidéo introuvable"})
        size = int(v["size_bytes"])
        rng = re.fullmatch(r"bytes=(\d+)-(\d*)", self.headers.get("Range", ""))
        start, end = (int(rng[1]), min(int(rng[2] or size - 1), size - 1)) if rng else (0, size - 1)
        if start > end:
            return self.reply(416, {"message": "Plage invalide"})
        try:
            self.send_response(206 if rng else 200)
            self.send_header("Content-Type", "video/mp4")
            self.send_header("Accept-Ranges", "bytes")
            self.send_header("Content-Length", str(end - start + 1))
            if rng:
                self.send_header("Content-Range", f"bytes {start}-{end}/{size}")
            self.end_headers()
            for chunk in media_chunks(v, start, end):
                self.wfile.write(chunk)
                time.sleep(DATA.get("chunk_delay", 0))
        except (BrokenPipeError, ConnectionResetError, ConnectionAbortedError):
            self.close_connection = True  # the client went away (e.g. a paused download)

if __name__ == "__main__":
    server = ThreadingHTTPServer(("127.0.0.1", int(sys.argv[1]) if len(sys.argv) > 1 else 8765), Handler)
    print(f"listening on {server.server_address[1]}", flush=True)
    server.serve_forever()
