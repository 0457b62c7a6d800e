#!/usr/bin/env python3
# Stand-in for the gym's access server (api.accessgate.example:8073), which can't be had here: it answers the app's
# POST /api/gym/AccessFullRequest with the member's name as a JSON string, or "Access Denied".
# Usage: python3 stubs/access_server.py [port]   (on 127.0.0.1, port 8073 by default)
import json
import math
import sys
import time
from http.server import BaseHTTPRequestHandler, HTTPServer
from pathlib import Path

DATA = json.loads((Path(__file__).parent / "access_data.json").read_text())
NEAR_METRES = 300
devices = {}  # member -> (app identifier, when it was kept)


def metres_between(lat1, lon1, lat2, lon2):
    p1, p2 = math.radians(lat1), math.radians(lat2)
    a = math.sin((p2 - p1) / 2) ** 2 + math.cos(p1) * math.cos(p2) * math.sin(math.radians(lon2 - lon1) / 2) ** 2
    return 2 * 6371000 * math.asin(math.sqrt(a))


def answer(request):
    facility = DATA["facilities"].get(request.get("Tag"))
    name = DATA["members"].get(request.get("Member"))
    if facility is None or name is None:
        return "Access Denied"
    if request.get("CheckLoc") and metres_between(request["Latitude"], request["Longitude"],
                                                  facility["latitude"], facility["longitude"]) > NEAR_METRES:
        return "Access Denied"
    if request.get("CheckImei"):
        kept = devices.get(request["Member"])
        if kept is None or (kept[0] != request["Imei"] and time.time() - kept[1] >= request["MinImeiDays"] * 86400):
            devices[request["Member"]] = (request["Imei"], time.time())
        elif kept[0] != request["Imei"]:
            return "Access Denied"
    return name


class Handler(BaseHTTPRequestHandler):
    def do_POST(self):
        if self.path != "/api/gym/AccessFullRequest":
            return self.send_error(404)
        body = json.dumps(answer(json.loads(self.rfile.read(int(self.headers["Content-Length"]))))).encode()
        self.send_response(200)
        self.send_header("Content-Type", "application/json")
        self.send_header("Content-Length", str(len(body)))
        self.end_headers()
        self.wfile.write(body)


if __name__ == "__main__":
    HTTPServer(("127.0.0.1", int(sys.argv[1]) if len(sys.argv) > 1 else 8073), Handler).serve_forever()
