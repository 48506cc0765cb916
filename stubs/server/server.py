#!/usr/bin/env python3
"""Stand-in for the taxi company's servers, which can't be had here, on this machine:

- the dispatch server (TCP, `$...*` text messages): prints what the app sends and sends the app each
  line read from standard input; keeps the connection alive with `$TEST||<n>*`;
- the app's web service (POST /NetCabAppServer.asmx/<Method>, JSON in, {"d": ...} out), working
  from data.json and keeping what the app changes in memory; log zips are POSTed to
  /NetCabAppServer.asmx/UploadLog?file=<name>;
- the update, advert and help files (update/version.txt, AndroidTaxiAdverts.xml, ApplicationUserManual.aspx...)
  served from the folder files/.

Usage: python3 stubs/server/server.py [--port 5000] [--http-port 8080] [--data data.json] [--files dir]
"""
import argparse
import datetime
import itertools
import json
import mimetypes
import os
import socket
import sys
import threading
import time
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs, urlparse

HERE = os.path.dirname(os.path.abspath(__file__))
KEEP_ALIVE_SECONDS = 15  # the app drops the connection when it hears nothing for 30 s

lock = threading.RLock()
clients = []
data = {}
opted_out = {}        # (unitId, IdDispatchType) -> bool
checked = {}          # unitId -> {CategoryNumber: bool}
shifts = {}           # deviceId -> {"driver", "startKm", "start", "endKm"}
payment_log = []      # lines written by WritePaymentGatewayDriverLog
log_zips = {}         # file name -> bytes


def say(text):
    with lock:
        print(text, flush=True)


# ---- dispatch server ----

def send_to_apps(text):
    with lock:
        targets = list(clients)
    for conn in targets:
        try:
            conn.sendall(text.encode("utf-8"))
        except OSError:
            pass
    return len(targets)


def serve_app(conn, addr):
    with lock:
        clients.append(conn)
    say("-- app connected from %s:%d" % addr)
    pending = ""
    try:
        while True:
            chunk = conn.recv(4096)
            if not chunk:
                break
            pending += chunk.decode("utf-8", "replace")
            *messages, pending = pending.split("*")
            for message in messages:
                say("<- " + message.strip() + "*")
    except OSError:
        pass
    finally:
        with lock:
            clients.remove(conn)
        conn.close()
        say("-- app disconnected")


def accept_apps(server):
    while True:
        conn, addr = server.accept()
        threading.Thread(target=serve_app, args=(conn, addr), daemon=True).start()


def keep_alive():
    for n in itertools.count(1):
        time.sleep(KEEP_ALIVE_SECONDS)
        send_to_apps("$TEST||%d*" % n)


def read_operator():
    for line in sys.stdin:
        line = line.rstrip("\r\n")
        if not line:
            continue
        while not clients:
            time.sleep(0.5)
        send_to_apps(line)
        say("-> " + line)


# ---- web service ----

def driver_id(unit_id):
    return int(unit_id) if str(unit_id).isdigit() else 0


def dispatch_types(req):
    unit = req.get("unitId") or ""
    return [{"IdDriverDispatchType": driver_id(unit) * 1000 + t["IdDispatchType"],
             "IdDriver": driver_id(unit),
             "IdDispatchType": t["IdDispatchType"],
             "OptedOut": opted_out.get((unit, t["IdDispatchType"]), False),
             "DispatchType": {"Title": t["Title"]},
             "DriverMayOptOut": t["DriverMayOptOut"]} for t in data["dispatchTypes"]]


def change_driver_dispatch_type(req):
    types = {t["IdDispatchType"]: t for t in data["dispatchTypes"]}
    kind = types.get(req.get("IdDispatchType"))
    if kind is None or (req.get("optedOut") and not kind["DriverMayOptOut"]):
        return False
    opted_out[(req.get("unitId") or "", kind["IdDispatchType"])] = bool(req.get("optedOut"))
    return True


def get_driver_categories(req):
    own = checked.get(req.get("unitId") or "", {})
    return [{"IsCategoryChecked": own.get(c["CategoryNumber"], c["IsCategoryChecked"]),
             "CategoryName": c["CategoryName"], "CategoryNumber": c["CategoryNumber"]}
            for c in data["driverCategories"]]


def update_drivers_categories(req):
    own = checked.setdefault(req.get("unitId") or "", {})
    for c in req.get("Categories") or []:
        own[c["CategoryNumber"]] = bool(c["IsCategoryChecked"])
    return True


def get_blacklisted_apps(req):
    return data["blacklistedApps"]


def vehicle_number(device):
    return data["vehicles"].get(device, data["vehicles"]["default"])


def shift_exists(req):
    shift = shifts.get(req.get("deviceId"), {})
    active = "endKm" not in shift and bool(shift)
    return {"ShiftExists": active,
            "PreviousShiftEndKm": shift.get("endKm", 0.0),
            "ActiveShiftStartKm": shift.get("startKm", 0.0) if active else 0.0,
            "DriverName": shift.get("driver", "") if active else "",
            "VehicleNumber": vehicle_number(req.get("deviceId")),
            "ActiveShiftStartDateTime": shift.get("start", "") if active else ""}


def audit(error=None):
    return {"AuditSuccess": error is None, "ErrorMessage": error or ""}


def mileage(text):
    try:
        return float(str(text).replace(",", "."))
    except ValueError:
        return None


def shift_start(req):
    driver = data["drivers"].get(req.get("password") or "")
    if driver is None:
        return audit("Unknown driver")
    device = req.get("deviceId")
    shift = shifts.get(device, {})
    if shift and "endKm" not in shift:
        return audit()  # the shift on this vehicle goes on
    km = mileage(req.get("shiftStartMileage"))
    if km is None:
        return audit("Mileage is not a number")
    if km < shift.get("endKm", 0.0):
        return audit("Mileage is lower than at the end of the previous shift (%g km)" % shift["endKm"])
    shifts[device] = {"driver": driver, "startKm": km,
                      "start": datetime.datetime.now().strftime("%Y-%m-%d %H:%M:%S")}
    return audit()


def shift_finish(req):
    shift = shifts.get(req.get("deviceId"), {})
    if not shift or "endKm" in shift:
        return audit("No shift is active on this vehicle")
    km = mileage(req.get("shiftEndMileage"))
    if km is None:
        return audit("Mileage is not a number")
    if km < shift["startKm"]:
        return audit("Mileage is lower than at the start of the shift (%g km)" % shift["startKm"])
    shift["endKm"] = km
    return audit()


def write_payment_log(req):
    entry = dict(req.get("paymentGatewayDriver") or {})
    entry["PaymentDateTime"] = datetime.datetime.now().strftime("%Y-%m-%d %H:%M:%S")
    payment_log.append(entry)
    say("-- payment gateway log %d: %s" % (len(payment_log), json.dumps(entry)))
    return {"d": len(payment_log)}


def nearest_address(req):
    words = str(req.get("address") or "").lower().split()
    if not words:
        return []
    found = [a for a in data["addresses"] if all(w in a["Street"].lower() for w in words)]
    found.sort(key=lambda a: not a["Street"].lower().startswith(words[0]))
    return found[:10]


METHODS = {
    "DispatchTypes": dispatch_types,
    "ChangeDriverDispatchType": change_driver_dispatch_type,
    "GetDriverCategories": get_driver_categories,
    "UpdateDriversCategories": update_drivers_categories,
    "GetBlacklistedApps": get_blacklisted_apps,
    "ShiftReportDriverExistsOnVehicle": shift_exists,
    "ShiftReportDriverStart": shift_start,
    "ShiftReportDriverFinish": shift_finish,
    "WritePaymentGatewayDriverLog": write_payment_log,
    "GetNearestAddressFromAddress": nearest_address,
}


class Http(BaseHTTPRequestHandler):
    def reply(self, code, body, kind):
        self.send_response(code)
        self.send_header("Content-Type", kind)
        self.send_header("Content-Length", str(len(body)))
        self.end_headers()
        if self.command != "HEAD":
            self.wfile.write(body)

    def reply_json(self, code, value):
        self.reply(code, json.dumps(value).encode("utf-8"), "application/json; charset=utf-8")

    def do_POST(self):
        url = urlparse(self.path)
        body = self.rfile.read(int(self.headers.get("Content-Length") or 0))
        prefix, _, method = url.path.rpartition("/")
        if prefix != "/NetCabAppServer.asmx":
            return self.do_GET()  # a plain file, e.g. an advert's impression link
        if method == "UploadLog":
            name = parse_qs(url.query).get("file", ["log.zip"])[0]
            with lock:
                log_zips[name] = body
            say("-- log zip %s: %d bytes" % (name, len(body)))
            return self.reply_json(200, {"d": True})
        if method not in METHODS:
            return self.reply_json(500, {"Message": "Unknown web service method " + method,
                                         "ExceptionType": "System.InvalidOperationException"})
        try:
            req = json.loads(body or b"{}") or {}
            with lock:
                answer = METHODS[method](req)
        except (ValueError, TypeError, AttributeError, KeyError) as e:
            return self.reply_json(500, {"Message": str(e), "ExceptionType": type(e).__name__})
        self.reply_json(200, {"d": answer})

    def do_GET(self):
        root = os.path.realpath(self.server.files)
        path = os.path.realpath(os.path.join(root, urlparse(self.path).path.lstrip("/")))
        if not path.startswith(root + os.sep) or not os.path.isfile(path):
            return self.reply(404, b"Not found", "text/plain")
        kind = "text/html; charset=utf-8" if path.endswith(".aspx") else \
            mimetypes.guess_type(path)[0] or "application/octet-stream"
        with open(path, "rb") as f:
            self.reply(200, f.read(), kind)

    do_HEAD = do_GET

    def log_message(self, fmt, *args):
        say("-- http " + fmt % args)


def main():
    options = argparse.ArgumentParser(description=__doc__.split("\n")[0])
    options.add_argument("--port", type=int, default=5000, help="dispatch server TCP port")
    options.add_argument("--http-port", type=int, default=8080, help="web service and files port")
    options.add_argument("--data", default=os.path.join(HERE, "data.json"))
    options.add_argument("--files", default=os.path.join(HERE, "files"))
    args = options.parse_args()
    with open(args.data, encoding="utf-8") as f:
        data.update(json.load(f))

    dispatch = socket.create_server(("127.0.0.1", args.port))
    http = ThreadingHTTPServer(("127.0.0.1", args.http_port), Http)
    http.files = args.files
    http.daemon_threads = True
    for job in ((accept_apps, dispatch), (keep_alive,), (read_operator,), (http.serve_forever,)):
        threading.Thread(target=job[0], args=job[1:], daemon=True).start()
    say("dispatch server on localhost:%d, web service and files on http://localhost:%d/"
        % (args.port, args.http_port))
    say("type a message such as $X* and Enter to send it to the app")
    try:
        while True:
            time.sleep(3600)
    except KeyboardInterrupt:
        pass


if __name__ == "__main__":
    main()
