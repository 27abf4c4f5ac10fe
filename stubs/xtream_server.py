#!/usr/bin/env python3
"""Stand-in for the provider's Xtream-Codes server (the real one can't be had here).

Serves player_api.php (login check and the catalog actions the app calls) from catalog.json beside
this file, EPG listings around the current time with Base64 texts, images, and the stream URLs the
app builds (/live|movie|series/USER/PASS/ID.EXT) from the small clips in media/.

    python3 stubs/xtream_server.py [--port 8090]     (--port 0 picks a free port)
Prints "listening on PORT" once it accepts requests.
"""
import argparse
import base64
import json
import os
import time
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs, urlparse

HERE = os.path.dirname(os.path.abspath(__file__))
CATALOG = json.load(open(os.path.join(HERE, "catalog.json"), encoding="utf-8"))
LISTS = {
    "get_live_categories": "live_categories", "get_live_streams": "live_streams",
    "get_vod_categories": "vod_categories", "get_vod_streams": "vod_streams",
    "get_series_categories": "series_categories", "get_series": "series",
}
MEDIA = {"live": "sample.ts", "movie": "movie.mp4", "series": "episode.mp4"}
STREAM_IDS = {
    "live": {str(s["stream_id"]) for s in CATALOG["live_streams"]},
    "movie": {str(s["stream_id"]) for s in CATALOG["vod_streams"]},
    "series": {e["id"] for info in CATALOG["series_info"].values() for eps in info["episodes"].values() for e in eps},
}
PROGRAM_SECONDS = 3600


def find_user(username, password):
    return next((u for u in CATALOG["users"] if u["username"] == username and u["password"] == password), None)


def b64(text):
    return base64.b64encode(text.encode("utf-8")).decode("ascii")


def short_epg(stream_id, limit):
    """The channel's programs back to back, one hour each, the first one airing now."""
    start = int(time.time()) // PROGRAM_SECONDS * PROGRAM_SECONDS
    listings = []
    for i, (title, description) in enumerate(CATALOG["epg"].get(stream_id, [])[:limit]):
        begin = start + i * PROGRAM_SECONDS
        listings.append({
            "id": f"{stream_id}-{i}", "epg_id": stream_id, "channel_id": stream_id,
            "title": b64(title), "description": b64(description),
            "start_timestamp": str(begin), "stop_timestamp": str(begin + PROGRAM_SECONDS),
        })
    return {"epg_listings": listings}


class Handler(BaseHTTPRequestHandler):
    def log_message(self, *args):
        pass

    def send(self, status, body, content_type="application/json"):
        data = body if isinstance(body, bytes) else json.dumps(body, ensure_ascii=False).encode("utf-8")
        self.send_response(status)
        self.send_header("Content-Type", content_type)
        self.send_header("Content-Length", str(len(data)))
        self.end_headers()
        self.wfile.write(data)

    def do_GET(self):
        url = urlparse(self.path)
        query = {k: v[0] for k, v in parse_qs(url.query).items()}
        parts = url.path.strip("/").split("/")
        if url.path == "/player_api.php":
            return self.player_api(query)
        if parts[0] == "images":
            return self.send(200, open(os.path.join(HERE, "media", "image.png"), "rb").read(), "image/png")
        if len(parts) == 4 and parts[0] in MEDIA:
            if not find_user(parts[1], parts[2]):
                return self.send(401, {"error": "unauthorized"})
            if parts[3].rsplit(".", 1)[0] not in STREAM_IDS[parts[0]]:
                return self.send(404, {"error": "no such stream"})
            clip = open(os.path.join(HERE, "media", MEDIA[parts[0]]), "rb").read()
            return self.send(200, clip, "video/mp2t" if parts[0] == "live" else "video/mp4")
        self.send(404, {"error": "not found"})

    def player_api(self, query):
        user = find_user(query.get("username", ""), query.get("password", ""))
        action = query.get("action", "")
        if not action:
            if not user:
                return self.send(200, {"user_info": {"auth": 0}})
            return self.send(200, {
                "user_info": {"username": user["username"], "password": user["password"], "auth": 1,
                              "status": user["status"]},
                "server_info": {"timestamp_now": int(time.time())},
            })
        if not user:
            return self.send(401, {"user_info": {"auth": 0}})
        if action in LISTS:
            rows = CATALOG[LISTS[action]]
            category = query.get("category_id")
            if category and action not in ("get_live_categories", "get_vod_categories", "get_series_categories"):
                rows = [r for r in rows if r["category_id"] == category]
            return self.send(200, rows)
        if action == "get_series_info":
            return self.send(200, CATALOG["series_info"].get(query.get("series_id", ""), {"info": {}, "episodes": {}}))
        if action == "get_vod_info":
            return self.send(200, CATALOG["vod_info"].get(query.get("vod_id", ""), {"info": {}}))
        if action == "get_short_epg":
            return self.send(200, short_epg(query.get("stream_id", ""), int(query.get("limit", "4"))))
        self.send(400, {"error": "unknown action"})


def main():
    parser = argparse.ArgumentParser()
    parser.add_argument("--port", type=int, default=8090)
    args = parser.parse_args()
    server = ThreadingHTTPServer(("127.0.0.1", args.port), Handler)
    print(f"listening on {server.server_address[1]}", flush=True)
    server.serve_forever()


if __name__ == "__main__":
    main()
