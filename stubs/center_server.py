#!/usr/bin/env python3
"""Stand-in for the bowling centre's server (notifications_api.php and mobile-settings.html).

Not the centre's real server: a small replacement that keeps its state in memory and computes every
answer from what it was sent, so the app can run here. The centre, its users and its service
categories come from a config file (stubs/center.json). The centre's other clients (lane buttons,
front desk) are played through two actions: `newcall` (a lane's service call) and `sendmsg` from
the front desk. Every action but test, get_auth_mode, login and the device-token ones needs a
logged-in session (cookie PHPSESSID) and answers HTTP 401 without one.

    python3 stubs/center_server.py --port 8080 [--config stubs/center.json]
"""
import argparse
import html
import json
import secrets
import threading
import time
from datetime import datetime
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs, urlparse

OPEN_ACTIONS = {"test", "get_auth_mode", "login", "regfcm", "unregfcm", "get_device_prefs",
                "set_master_notifications"}
TODO_PRIORITIES = ("low", "medium", "high")


def now():
    return datetime.now().replace(microsecond=0)


def stamp(moment):
    return moment.strftime("%Y-%m-%d %H:%M:%S") if moment else None


def clock(moment):
    return moment.strftime("%I:%M %p").lstrip("0")


class Center:
    """The centre's state: sessions, calls, messages, todos and device tokens."""

    def __init__(self, config):
        self.config = config
        self.lock = threading.Lock()
        self.sessions = {}
        self.calls = []
        self.messages = []
        self.todos = []
        self.devices = {}
        self.next_id = 1

    def new_id(self):
        self.next_id += 1
        return str(self.next_id - 1)

    # ---------- views of the state, as the app's data/model reads them ----------

    def call_json(self, call):
        elapsed = int((now() - call["created"]).total_seconds() // 60)
        return {
            "id": call["id"], "lane": call["lane"], "type": call["type"],
            "priority": call["priority"], "status": call["status"], "notes": call["notes"],
            "pins": call["pins"], "created_at": stamp(call["created"]),
            "acknowledged_at": stamp(call["completed"]), "acknowledged_by": call["by"],
            "completed_at": stamp(call["completed"]), "completion_notes": call["completion_notes"],
            "completion_time_minutes": call["minutes"],
            "formatted_time": clock(call["created"]),
            "elapsed_minutes": elapsed if call["status"] != "completed" else None,
            "timestamp": str(int(call["created"].timestamp())),
        }

    def active(self):
        return [self.call_json(c) for c in self.calls if c["status"] != "completed"]

    def history(self):
        done = [c for c in self.calls if c["status"] == "completed"]
        done.sort(key=lambda c: c["completed"], reverse=True)
        return [self.call_json(c) for c in done]

    def stats(self):
        today = now().date()
        return {
            "total_today": sum(1 for c in self.calls if c["created"].date() == today),
            "acknowledged_today": sum(1 for c in self.calls
                                      if c["completed"] and c["completed"].date() == today),
            "pending": sum(1 for c in self.calls if c["status"] == "pending"),
        }

    def messages_for(self, station):
        rows = [m for m in self.messages if station in (m["from_station"], m["to_station"])]
        return [{k: v for k, v in m.items() if k != "created"} |
                {"created_at": stamp(m["created"]), "formatted_time": clock(m["created"])}
                for m in reversed(rows)]

    def todo_list(self):
        return list(self.todos)

    # ---------- actions ----------

    def handle(self, action, p, user):
        """Returns (status, body, session cookie to set or None)."""
        cfg = self.config
        if action == "test":
            return 200, {"success": True, "message": "API is reachable",
                         "location_name": cfg["location_name"]}, None
        if action == "get_auth_mode":
            return 200, {"success": True, "auth_mode": cfg["auth_mode"]}, None
        if action == "login":
            return self.login(p)
        if action in ("regfcm", "unregfcm", "get_device_prefs", "set_master_notifications"):
            return self.device_action(action, p, user)
        if user is None:
            return 401, {"success": False, "error": "Authentication required"}, None
        handler = getattr(self, "do_" + action, None)
        if handler is None:
            return 400, {"success": False, "error": "Unknown action: " + action}, None
        return 200, handler(p, user), None

    def login(self, p):
        cfg = self.config
        field = "pin" if cfg["auth_mode"] == "pin" else "password"
        given = p.get(field, "")
        user = next((u for u in cfg["users"] if given and u.get(field) == given), None)
        if user is None:
            return 200, {"success": False,
                         "error": "Invalid PIN" if field == "pin" else "Invalid password"}, None
        sid = secrets.token_hex(16)
        self.sessions[sid] = user
        return 200, {"success": True, "location_name": cfg["location_name"],
                     "user_id": user["id"], "username": user["name"],
                     "max_lanes": cfg["max_lanes"], "auth_mode": cfg["auth_mode"],
                     "user_name": user["name"], "user_role": user["role"]}, sid

    def device_action(self, action, p, user):
        token = p.get("tk") or p.get("token") or ""
        if not token:
            return 200, {"success": False, "error": "Missing device token"}, None
        if action == "regfcm":
            device = self.devices.setdefault(token, {"notifications_enabled": 1})
            device["device_name"] = p.get("dn", "")
            device["user_name"] = user["name"] if user else device.get("user_name")
            return 200, {"success": True}, None
        device = self.devices.get(token)
        if device is None:
            return 200, {"success": False, "error": "Unknown device"}, None
        if action == "unregfcm":
            del self.devices[token]
            return 200, {"success": True}, None
        if action == "get_device_prefs":
            return 200, {"success": True, "prefs": dict(device)}, None
        device["notifications_enabled"] = 1 if int(p.get("enabled", 0)) else 0
        return 200, {"success": True, "notifications_enabled": device["notifications_enabled"]}, None

    def do_logout(self, p, user):
        self.sessions.pop(p["_sid"], None)
        return {"success": True}

    def do_poll(self, p, user):
        include = p.get("include", "all")
        parts = {"notifications", "history", "messages", "todos"} if include == "all" \
            else set(include.split(","))
        body = {"success": True, "stats": self.stats(),
                "location_name": self.config["location_name"], "server_time": int(time.time())}
        if "notifications" in parts:
            body["notifications"] = self.active()
        if "history" in parts:
            body["history"] = self.history()
        if "messages" in parts:
            body["messages"] = self.messages_for("service-bay")
        if "todos" in parts:
            body["todos"] = self.todo_list()
        return body

    def do_get(self, p, user):
        return {"success": True, "notifications": self.active(), "stats": self.stats(),
                "location_name": self.config["location_name"]}

    def do_get_history(self, p, user):
        return {"success": True, "history": self.history()}

    def do_newcall(self, p, user):
        lane = p.get("lane", "").strip()
        kind = p.get("type", "").strip()
        if not lane or not kind:
            return {"success": False, "error": "lane and type are required"}
        pins = [int(x) for x in p.get("pins", "").split(",") if x.strip().isdigit()]
        call = {"id": self.new_id(), "lane": lane, "type": kind,
                "priority": int(p.get("priority", 1)), "status": "pending",
                "notes": p.get("notes") or None, "pins": pins or None, "created": now(),
                "completed": None, "by": None, "completion_notes": None, "minutes": None}
        self.calls.append(call)
        return {"success": True, "notification_id": call["id"]}

    def do_acknowledge(self, p, user):
        call = next((c for c in self.calls if c["id"] == p.get("notificationId")), None)
        if call is None:
            return {"success": False, "error": "Notification not found"}
        if call["status"] == "completed":
            return {"success": False, "error": "Already completed"}
        call.update(status="completed", completed=now(), by=p.get("techName") or user["name"],
                    completion_notes=p.get("completion_notes") or None)
        call["minutes"] = int((call["completed"] - call["created"]).total_seconds() // 60)
        return {"success": True}

    def do_get_messages(self, p, user):
        return {"success": True, "messages": self.messages_for(p.get("station", "service-bay"))}

    def do_sendmsg(self, p, user):
        text = p.get("tx", "").strip()
        if not text or not p.get("fs") or not p.get("ts"):
            return {"success": False, "error": "Message, from and to stations are required"}
        self.messages.append({"id": self.new_id(), "from_station": p["fs"], "to_station": p["ts"],
                              "sender_name": p.get("sn") or user["name"], "message": text,
                              "created": now(), "read_at": None})
        return {"success": True}

    def find_message(self, p):
        return next((m for m in self.messages if m["id"] == str(p.get("message_id"))), None)

    def do_mark_message_read(self, p, user):
        message = self.find_message(p)
        if message is None:
            return {"success": False, "error": "Message not found"}
        message["read_at"] = message["read_at"] or stamp(now())
        return {"success": True}

    def do_delete_message(self, p, user):
        message = self.find_message(p)
        if message is None:
            return {"success": False, "error": "Message not found"}
        self.messages.remove(message)
        return {"success": True}

    def do_newtd(self, p, user):
        task = p.get("tx", "").strip()
        priority = p.get("pr", "medium")
        if not task or priority not in TODO_PRIORITIES:
            return {"success": False, "error": "A task and a priority (low, medium, high) are required"}
        self.todos.append({"id": self.new_id(), "task": task, "priority": priority,
                           "created_by": p.get("by") or user["name"], "completed": False,
                           "completed_by": None, "created_at": stamp(now())})
        return {"success": True}

    def do_get_todos(self, p, user):
        return {"success": True, "todos": self.todo_list()}

    def find_todo(self, p):
        return next((t for t in self.todos if t["id"] == str(p.get("todo_id"))), None)

    def do_complete_todo(self, p, user):
        todo = self.find_todo(p)
        if todo is None:
            return {"success": False, "error": "Todo not found"}
        todo.update(completed=True, completed_by=user["name"])
        return {"success": True}

    def do_toggle_todo(self, p, user):
        todo = self.find_todo(p)
        if todo is None:
            return {"success": False, "error": "Todo not found"}
        done = not todo["completed"]
        todo.update(completed=done, completed_by=(p.get("completed_by") or user["name"]) if done else None)
        return {"success": True}

    def do_get_service_categories(self, p, user):
        return {"success": True, "categories": self.config["service_categories"]}

    def do_get_location_info(self, p, user):
        return {"success": True, "location_name": self.config["location_name"],
                "max_lanes": self.config["max_lanes"]}

    def settings_page(self, token):
        device = self.devices.get(token)
        if device is None:
            return 404, "<html><body><h1>Unknown device</h1></body></html>"
        state = "on" if device["notifications_enabled"] else "off"
        return 200, ("<html><head><title>Notification Schedule</title></head><body>"
                     f"<h1>Notification Schedule</h1><p>{html.escape(self.config['location_name'])}</p>"
                     f"<p>Device: {html.escape(device.get('device_name') or '')}</p>"
                     f"<p>Notifications: {state}</p></body></html>")


class Handler(BaseHTTPRequestHandler):
    center = None

    def params(self, url):
        p = {k: v[0] for k, v in parse_qs(url.query, keep_blank_values=True).items()}
        length = int(self.headers.get("Content-Length") or 0)
        if length:
            raw = self.rfile.read(length).decode("utf-8")
            if "json" in (self.headers.get("Content-Type") or ""):
                body = json.loads(raw or "{}")
                p.update({k: str(v) if not isinstance(v, str) else v for k, v in body.items()})
            else:
                p.update({k: v[0] for k, v in parse_qs(raw, keep_blank_values=True).items()})
        return p

    def session(self):
        for part in (self.headers.get("Cookie") or "").split(";"):
            name, _, value = part.strip().partition("=")
            if name == "PHPSESSID":
                return value
        return ""

    def reply(self, status, body, content_type, cookie=None):
        data = body.encode("utf-8")
        self.send_response(status)
        self.send_header("Content-Type", content_type)
        self.send_header("Content-Length", str(len(data)))
        if cookie:
            self.send_header("Set-Cookie", f"PHPSESSID={cookie}; path=/; HttpOnly")
        self.end_headers()
        self.wfile.write(data)

    def serve(self):
        url = urlparse(self.path)
        p = self.params(url)
        with self.center.lock:
            if url.path.endswith("/mobile-settings.html"):
                status, page = self.center.settings_page(p.get("token", ""))
                return self.reply(status, page, "text/html; charset=utf-8")
            if not url.path.endswith("/notifications_api.php"):
                return self.reply(404, "Not Found", "text/plain")
            sid = self.session()
            p["_sid"] = sid
            user = self.center.sessions.get(sid)
            status, body, cookie = self.center.handle(p.get("action", ""), p, user)
        self.reply(status, json.dumps(body, separators=(",", ":")), "application/json", cookie)

    do_GET = serve
    do_POST = serve


def main():
    parser = argparse.ArgumentParser(description=__doc__.splitlines()[0])
    parser.add_argument("--port", type=int, required=True)
    parser.add_argument("--config", default="stubs/center.json")
    args = parser.parse_args()
    with open(args.config, encoding="utf-8") as f:
        Handler.center = Center(json.load(f))
    server = ThreadingHTTPServer(("127.0.0.1", args.port), Handler)
    print(f"center stand-in on http://127.0.0.1:{args.port}/", flush=True)
    server.serve_forever()


if __name__ == "__main__":
    main()
