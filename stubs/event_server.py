#!/usr/bin/env python3
"""Stand-in for the event server's exhibitor API, for trying the app here; not the real server.

python3 stubs/event_server.py [port]  serves on 127.0.0.1 (port 8000 by default) the exhibitors
(access code -> profile) and attendees (badge code -> attendee) of event_server.json beside it.
GET  /exhibitors/api/v1/profile   the profile of the key in "Authorization: Exhibitor <code>", else 401
POST /exhibitors/api/v1/leads/    a queued scan as JSON; stores the exhibitor's lead of that badge code
                                  (a later post of the same code updates it), prints it, answers it
"""
import json, os, sys
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer

DATA = json.load(open(os.path.join(os.path.dirname(os.path.abspath(__file__)), "event_server.json")))
LEADS = {}  # (access code, badge code) -> lead


class Handler(BaseHTTPRequestHandler):
    def answer(self, code, body):
        data = json.dumps(body).encode()
        self.send_response(code)
        self.send_header("Content-Type", "application/json")
        self.send_header("Content-Length", str(len(data)))
        self.end_headers()
        self.wfile.write(data)

    def exhibitor(self):
        key = self.headers.get("Authorization", "").removeprefix("Exhibitor ")
        if key not in DATA["exhibitors"]:
            self.answer(401, {"detail": "Invalid access code."})
            return None
        return key

    def do_GET(self):
        if self.path.rstrip("/") != "/exhibitors/api/v1/profile":
            return self.answer(404, ["Not found."])
        key = self.exhibitor()
        if key:
            self.answer(200, DATA["exhibitors"][key])

    def do_POST(self):
        if self.path.rstrip("/") != "/exhibitors/api/v1/leads":
            return self.answer(404, ["Not found."])
        key = self.exhibitor()
        if not key:
            return
        try:
            scan = json.loads(self.rfile.read(int(self.headers.get("Content-Length", 0))))
            code = scan["code"]
        except (ValueError, KeyError, TypeError):
            return self.answer(400, ["The lead could not be read."])
        if code not in DATA["attendees"]:
            return self.answer(404, ["Unknown attendee code."])
        lead = {"attendee": DATA["attendees"][code], "rating": scan.get("rating"), "notes": scan.get("notes") or "",
                "tags": scan.get("tags") or [], "device_name": scan.get("device_name")}
        LEADS[key, code] = lead
        print(json.dumps(dict(lead, exhibitor=key, code=code)), flush=True)
        self.answer(201, lead)


if __name__ == "__main__":
    port = int(sys.argv[1]) if len(sys.argv) > 1 else 8000
    ThreadingHTTPServer(("127.0.0.1", port), Handler).serve_forever()
