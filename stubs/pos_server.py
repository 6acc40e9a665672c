"""Stand-in for the NXO POS server at PosApi.ORIGIN (https://pos.example), for tests and tries.

Not the real server: a small HTTPS server on 127.0.0.1:443 written from the calls that PosApi and
AttendanceSyncService make. It reads its data from a JSON file (stubs/pos-data.json), keeps what
changes in memory and writes it to <dir>/pos-server-state.json after each change.

Usage: python3 stubs/pos_server.py DATA_FILE DIR   (DIR holds cert.pem and key.pem)
"""
import json
import re
import secrets
import ssl
import sys
import threading
import uuid
from datetime import datetime, timezone
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import urlsplit

DATA = json.load(open(sys.argv[1], encoding="utf-8"))
OUT = sys.argv[2] + "/pos-server-state.json"
WORKSPACE = DATA["workspace"]
COOKIE = "nxo_pos_device" if not WORKSPACE else "nxo_device_" + WORKSPACE.rsplit("/", 1)[1]
LIMIT = 9007199254740991
LOCK = threading.Lock()
HELD = {"revision": 1, "devices": {}, "shifts": [], "cashMovements": [], "sales": [], "requests": {},
        "attendance": {"events": {}, "results": {}}}


class Reply(Exception):
    def __init__(self, status, body):
        super().__init__(status)
        self.status, self.body = status, body


def fail(status, message, **extra):
    raise Reply(status, dict(error=message, **extra))


def whole(value, low=0):
    """An integer amount of cents from low to 2^53 - 1, as OfflineCash.validate takes it."""
    return isinstance(value, int) and not isinstance(value, bool) and low <= value <= LIMIT


def save():
    with open(OUT, "w", encoding="utf-8") as out:
        json.dump({key: value for key, value in HELD.items() if key != "requests"}, out, ensure_ascii=False, indent=1)


def open_shift(device, shift_id):
    for shift in HELD["shifts"]:
        if shift["deviceId"] == device and shift["id"] == shift_id and shift["closedAt"] is None:
            return shift
    fail(400, "El turno no está abierto en esta caja.")


def apply_action(device, body, now):
    """Checks one action's fields and changes the data; a bad field is a 400."""
    name, rid = body.get("action"), body.get("requestId")
    if not isinstance(rid, str) or not re.fullmatch(r"[A-Za-z0-9-]{8,64}", rid):
        fail(400, "Referencia inválida.")
    if name == "sale":
        lines = body.get("lines")
        if not isinstance(lines, list) or not lines:
            fail(400, "La venta no tiene artículos.")
        products = {item["id"]: item for item in DATA["products"]}
        subtotal = 0
        for line in lines:
            product = products.get(line.get("productId"))
            quantity = line.get("quantity")
            if product is None or not whole(quantity, 1) or line.get("unit") != product["price"] \
                    or line.get("amount") != product["price"] * quantity:
                fail(400, "Partida de venta inválida.")
            subtotal += line["amount"]
        discount, payment, total = body.get("discount") or {}, body.get("payment") or {}, body.get("total")
        amount = discount.get("amount", 0)
        if body.get("subtotal") != subtotal or not whole(amount) or amount > subtotal or total != subtotal - amount:
            fail(400, "Los importes de la venta no cuadran.")
        received = payment.get("received")
        if payment.get("method") != "cash" or not whole(received) or received < total \
                or payment.get("change") != received - total:
            fail(400, "El efectivo recibido no cubre el total.")
        HELD["sales"].append(dict(id=rid, deviceId=device, lines=lines, subtotal=subtotal, discount=discount,
                                  total=total, payment=payment, date=now))
    elif name == "open":
        if not whole(body.get("opening")):
            fail(400, "Importe inválido.")
        if any(s["deviceId"] == device and s["closedAt"] is None for s in HELD["shifts"]):
            fail(400, "Ya hay un turno abierto en esta caja.")
        # The shift takes the requestId as its id, as OfflineCash.overlay does offline.
        HELD["shifts"].append(dict(id=rid, deviceId=device, opening=body["opening"], openedAt=now, closedAt=None))
    elif name == "cash-movement":
        shift = open_shift(device, body.get("shiftId"))
        if not whole(body.get("amount"), 1) or body.get("type") not in ("in", "out") \
                or not str(body.get("reason") or "").strip():
            fail(400, "Indica un importe positivo y un motivo.")
        HELD["cashMovements"].append(dict(id=rid, shiftId=shift["id"], type=body["type"], amount=body["amount"],
                                          reason=body["reason"], date=now))
    elif name == "close":
        shift = open_shift(device, body.get("shiftId"))
        if not whole(body.get("counted")):
            fail(400, "Importe inválido.")
        shift.update(closedAt=now, counted=body["counted"])
    else:
        fail(400, "Acción desconocida.")


class Handler(BaseHTTPRequestHandler):
    def log_message(self, fmt, *args):
        sys.stderr.write("%s %s\n" % (self.command, self.path))

    def do_GET(self):
        self.answer(None)

    def do_POST(self):
        length = int(self.headers.get("Content-Length") or 0)
        try:
            body = json.loads(self.rfile.read(length) or b"{}")
        except ValueError:
            body = None
        self.answer(body if isinstance(body, dict) else {})

    def answer(self, body):
        try:
            with LOCK:
                result = self.route(body)
            status = 200
        except Reply as reply:
            status, result = reply.status, reply.body
        data = json.dumps(result, ensure_ascii=False).encode("utf-8")
        self.send_response(status)
        self.send_header("Content-Type", "application/json")
        self.send_header("Content-Length", str(len(data)))
        self.end_headers()
        self.wfile.write(data)

    def route(self, body):
        url = urlsplit(self.path)
        path = url.path
        if body is not None and self.headers.get("X-POS-Action") != "1":
            fail(403, "Solicitud no permitida.")
        if path == "/api/mobile/pair" and body is not None:
            if body.get("code") not in DATA["pairingCodes"]:
                fail(400, "Código de vinculación inválido o vencido.")
            device = str(uuid.uuid4())
            value = secrets.token_hex(32)
            HELD["devices"][device] = dict(name=str(body.get("name") or ""), cookie=value, csrf="")
            save()
            return dict(workspace=WORKSPACE, storeId=DATA["storeId"], profile=DATA["profile"], device=dict(id=device),
                        deviceCookie=COOKIE + "=" + value)
        if not path.startswith(WORKSPACE + "/api/"):
            fail(404, "Ruta desconocida.")
        path = path[len(WORKSPACE):]
        jar = dict(part.strip().split("=", 1) for part in (self.headers.get("Cookie") or "").split(";") if "=" in part)
        device = next((key for key, item in HELD["devices"].items() if item["cookie"] == jar.get(COOKIE)), None)
        if device is None:
            fail(401, "Esta caja ya no está autorizada. Vuelve a vincular el POS.", deviceRequired=True)
        held = HELD["devices"][device]
        csrf_ok = held["csrf"] != "" and self.headers.get("X-CSRF-Token") == held["csrf"]
        if path == "/api/pos-entry" and body is not None:
            held["csrf"] = secrets.token_hex(24)
            return dict(csrf=held["csrf"], profile=DATA["profile"], storeId=DATA["storeId"])
        if path == "/api/pos-pin-policy" and body is None:
            return dict(employeePinLength=DATA["employeePinLength"])
        if path == "/api/unlock" and body is not None:
            if not csrf_ok:
                fail(403, "Sesión de caja vencida.")
            user = next((u for u in DATA["users"] if u["pin"] == body.get("pin")), None)
            if user is None:
                fail(401, "PIN incorrecto.")
            return dict(who={key: user[key] for key in ("role", "employeeId", "name")})
        if path == "/api/state" and body is None:
            shifts = [s for s in HELD["shifts"] if s["deviceId"] == device]
            ids = {s["id"] for s in shifts}
            return dict(revision=HELD["revision"], products=DATA["products"], shifts=shifts,
                        cashMovements=[m for m in HELD["cashMovements"] if m["shiftId"] in ids],
                        sales=[s for s in HELD["sales"] if s["deviceId"] == device])
        if path == "/api/action" and body is not None:
            if not csrf_ok:
                fail(403, "Sesión de caja vencida.")
            done = HELD["requests"].get(body.get("requestId"))
            if done is not None:
                return done
            if body.get("revision") != HELD["revision"]:
                fail(409, "Los datos cambiaron. Actualiza e intenta de nuevo.", code="revision")
            apply_action(device, body, datetime.now(timezone.utc).isoformat(timespec="seconds"))
            HELD["revision"] += 1
            HELD["requests"][body["requestId"]] = dict(revision=HELD["revision"], requestId=body["requestId"])
            save()
            return HELD["requests"][body["requestId"]]
        if path == "/api/device-attendance" and body is not None:
            return attendance(body)
        fail(404, "Ruta desconocida.")


def attendance(body):
    if body.get("importToken") != DATA["attendance"]["importToken"] or not body.get("hardwareId"):
        fail(403, "Token de importación inválido.")
    held = HELD["attendance"]
    action = body.get("action")
    if action == "check":
        return dict(ok=True)
    if action == "commands":
        return dict(commands=[c for c in DATA["attendance"]["commands"] if c["id"] not in held["results"]])
    if action == "command-result":
        held["results"][str(body.get("commandId"))] = dict(status=body.get("status"), message=body.get("message"))
        save()
        return dict(ok=True)
    if action == "import" and isinstance(body.get("events"), list):
        new = [e for e in body["events"] if isinstance(e, dict) and e.get("id") and e["id"] not in held["events"]]
        for event in new:
            held["events"][event["id"]] = dict(event, hardwareId=body["hardwareId"])
        save()
        return dict(imported=len(new))
    fail(400, "Acción de asistencia desconocida.")


if __name__ == "__main__":
    save()
    server = ThreadingHTTPServer(("127.0.0.1", 443), Handler)
    context = ssl.SSLContext(ssl.PROTOCOL_TLS_SERVER)
    context.load_cert_chain(sys.argv[2] + "/cert.pem", sys.argv[2] + "/key.pem")
    server.socket = context.wrap_socket(server.socket, server_side=True)
    print("POS server stand-in on https://127.0.0.1:443", flush=True)
    server.serve_forever()
