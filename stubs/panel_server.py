#!/usr/bin/env python3
"""Stand-in for the app's panel (the maker's sign-in backend): device activation, the latest app
version with its update file, and the home banners. A plain stand-in that lets the app run.

Serve:     python3 stubs/panel_server.py serve [--port 8091] [--state FILE]   (--port 0: a free port)
Operator:  python3 stubs/panel_server.py [--state FILE] activate CODE SERVER USERNAME PASSWORD
           python3 stubs/panel_server.py [--state FILE] revoke CODE
           python3 stubs/panel_server.py [--state FILE] publish VERSION_CODE VERSION_NAME [CHANGELOG]
           python3 stubs/panel_server.py [--state FILE] devices

A registered device stays pending until the operator activates its code. State lives in FILE
(default stubs/panel-state.json); the server rereads it on every request.
"""
import argparse
import fcntl
import json
import os
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs, urlparse

HERE = os.path.dirname(os.path.abspath(__file__))
INITIAL = {
    "devices": {},
    "latest": {"versionCode": 1, "versionName": "1.0", "changelog": ""},
    "banners": [{"id": 1}, {"id": 2}],
}


def load(path):
    if not os.path.exists(path):
        return json.loads(json.dumps(INITIAL))
    with open(path, encoding="utf-8") as f:
        return json.load(f)


def locked(path):
    """Holds FILE's lock while open, so the server's and the operator's writes don't undo each other."""
    lock = open(path + ".lock", "w")
    fcntl.flock(lock, fcntl.LOCK_EX)
    return lock


def save(path, state):
    tmp = path + ".tmp"
    with open(tmp, "w", encoding="utf-8") as f:
        json.dump(state, f, indent=1)
    os.replace(tmp, path)


def make_handler(state_path):
    class Handler(BaseHTTPRequestHandler):
        def log_message(self, *args):
            pass

        def send(self, status, body, content_type="application/json"):
            data = body if isinstance(body, bytes) else json.dumps(body).encode("utf-8")
            self.send_response(status)
            self.send_header("Content-Type", content_type)
            self.send_header("Content-Length", str(len(data)))
            self.end_headers()
            self.wfile.write(data)

        def base(self):
            return "http://" + self.headers.get("Host", "localhost")

        def do_POST(self):
            if urlparse(self.path).path != "/api/device/register":
                return self.send(404, {"error": "not found"})
            length = int(self.headers.get("Content-Length", "0"))
            form = {k: v[0] for k, v in parse_qs(self.rfile.read(length).decode("utf-8")).items()}
            code = form.get("code", "")
            if not code:
                return self.send(400, {"error": "code required"})
            with locked(state_path):
                state = load(state_path)
                device = state["devices"].setdefault(code, {"status": "pending"})
                device.update(name=form.get("device_name", ""), type=form.get("device_type", ""))
                save(state_path, state)
            self.send(200, {"status": device["status"]})

        def do_GET(self):
            url = urlparse(self.path)
            state = load(state_path)
            if url.path == "/api/device/status":
                code = parse_qs(url.query).get("code", [""])[0]
                device = state["devices"].get(code, {"status": "unknown"})
                return self.send(200, device)
            if url.path == "/api/app/latest":
                latest = dict(state["latest"], apkUrl=self.base() + "/updates/app-%d.apk" % state["latest"]["versionCode"])
                return self.send(200, latest)
            if url.path.startswith("/updates/"):
                return self.send(200, b"stand-in update package " + url.path.encode(), "application/vnd.android.package-archive")
            if url.path == "/api/banners":
                return self.send(200, [{"id": b["id"], "url": self.base() + "/banners/%d.png" % b["id"]} for b in state["banners"]])
            if url.path.startswith("/banners/"):
                return self.send(200, open(os.path.join(HERE, "media", "image.png"), "rb").read(), "image/png")
            self.send(404, {"error": "not found"})

    return Handler


def main():
    parser = argparse.ArgumentParser()
    parser.add_argument("--state", default=os.path.join(HERE, "panel-state.json"))
    sub = parser.add_subparsers(dest="command", required=True)
    serve = sub.add_parser("serve")
    serve.add_argument("--port", type=int, default=8091)
    activate = sub.add_parser("activate")
    for name in ("code", "server", "username", "password"):
        activate.add_argument(name)
    sub.add_parser("revoke").add_argument("code")
    publish = sub.add_parser("publish")
    publish.add_argument("version_code", type=int)
    publish.add_argument("version_name")
    publish.add_argument("changelog", nargs="?", default="")
    sub.add_parser("devices")
    args = parser.parse_args()

    if args.command == "serve":
        server = ThreadingHTTPServer(("127.0.0.1", args.port), make_handler(args.state))
        print(f"listening on {server.server_address[1]}", flush=True)
        server.serve_forever()
    with locked(args.state):
        state = load(args.state)
        if args.command == "activate":
            state["devices"][args.code] = {"status": "active", "server": args.server,
                                           "username": args.username, "password": args.password}
        elif args.command == "revoke":
            state["devices"][args.code] = {"status": "revoked"}
        elif args.command == "publish":
            state["latest"] = {"versionCode": args.version_code, "versionName": args.version_name,
                               "changelog": args.changelog}
        print(json.dumps(state["devices"] if args.command == "devices" else state["devices"].get(getattr(args, "code", ""), state["latest"])))
        save(args.state, state)


if __name__ == "__main__":
    main()
