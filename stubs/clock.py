"""Stand-in for the shop's attendance clock (a DS-K1T321 on the LAN), for tests and tries.

Not the device: a plain stand-in written from AttendanceClock's calls, run by stubs/run in its own
network namespace at a private address. It answers the multicast probe on UDP 37020 and serves the
ISAPI calls over HTTP/1.0 on port 80 with Digest auth. Its users and events come from a JSON file
(stubs/clock-data.json); an event's time is its minutesAgo before the stand-in starts.

Usage: python3 stubs/clock.py DATA_FILE ADDRESS
"""
import hashlib
import json
import re
import secrets
import socket
import struct
import sys
import threading
from datetime import datetime, timedelta, timezone
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer

DATA = json.load(open(sys.argv[1], encoding="utf-8"))
ADDRESS = sys.argv[2]
GROUP, PORT = "239.255.255.250", 37020
REALM = "DS-K1T321"
sign, hours, minutes = re.fullmatch(r"([+-])(\d\d):(\d\d)", DATA["offset"]).groups()
ZONE = timezone((1 if sign == "+" else -1) * timedelta(hours=int(hours), minutes=int(minutes)))
STARTED = datetime.now(ZONE).replace(microsecond=0)
USERS = [dict(user) for user in DATA["users"]]
EVENTS = sorted((dict(event, time=STARTED - timedelta(minutes=event["minutesAgo"])) for event in DATA["events"]),
                key=lambda event: event["time"])
NONCES = set()
LOCK = threading.Lock()


def answer_probes():
    udp = socket.socket(socket.AF_INET, socket.SOCK_DGRAM, socket.IPPROTO_UDP)
    udp.setsockopt(socket.SOL_SOCKET, socket.SO_REUSEADDR, 1)
    udp.bind(("", PORT))
    udp.setsockopt(socket.IPPROTO_IP, socket.IP_ADD_MEMBERSHIP,
                   struct.pack("4s4s", socket.inet_aton(GROUP), socket.inet_aton(ADDRESS)))
    while True:
        data, sender = udp.recvfrom(16384)
        text = data.decode("utf-8", "replace")
        if "<Probe>" not in text or "<Types>inquiry</Types>" not in text:
            continue
        uuid = re.search(r"<Uuid>([^<]*)</Uuid>", text)
        reply = ('<?xml version="1.0" encoding="UTF-8"?><ProbeMatch><Uuid>%s</Uuid><Types>inquiry</Types>'
                 "<DeviceType>%s</DeviceType><DeviceDescription>%s</DeviceDescription><DeviceSN>%s</DeviceSN>"
                 "<IPv4Address>%s</IPv4Address><Activated>%s</Activated></ProbeMatch>"
                 % (uuid.group(1) if uuid else "", "AccessControl", DATA["model"], DATA["serialNumber"], ADDRESS,
                    "true" if DATA["activated"] else "false"))
        udp.sendto(reply.encode("utf-8"), sender)


def digest_ok(header, method, uri):
    """Checks a Digest answer to a nonce that this stand-in issued; each nonce is good once."""
    if not header.startswith("Digest "):
        return False
    p = {m.group(1): m.group(2) if m.group(2) is not None else m.group(3)
         for m in re.finditer(r'([\w-]+)=(?:"([^"]*)"|([^,\s]+))', header[7:])}
    algorithm = {"MD5": "md5", "SHA-256": "sha256"}.get(p.get("algorithm", "MD5").upper())
    with LOCK:
        fresh = p.get("nonce") in NONCES
        NONCES.discard(p.get("nonce"))
    if not fresh or algorithm is None or p.get("qop") != "auth" or p.get("uri") != uri or p.get("realm") != REALM:
        return False
    h = lambda value: hashlib.new(algorithm, value.encode("utf-8")).hexdigest()
    ha1 = h("%s:%s:%s" % (DATA["username"], REALM, DATA["password"]))
    expected = h(":".join((ha1, p["nonce"], p.get("nc", ""), p.get("cnonce", ""), "auth", h(method + ":" + uri))))
    return p.get("username") == DATA["username"] and secrets.compare_digest(expected, p.get("response", ""))


def page(items, cond):
    # Like the device, a page holds at most 30 entries whatever maxResults asks for.
    start, size = int(cond.get("searchResultPosition", 0)), min(int(cond.get("maxResults", 30)), 30)
    chosen = items[start:start + size]
    return chosen, dict(searchID=cond.get("searchID", ""), totalMatches=len(items), numOfMatches=len(chosen),
                        responseStatusStrg="MORE" if start + len(chosen) < len(items) else "OK")


def stamp(moment):
    return moment.isoformat()


class Handler(BaseHTTPRequestHandler):
    protocol_version = "HTTP/1.0"

    def log_message(self, fmt, *args):
        sys.stderr.write("%s %s\n" % (self.command, self.path))

    def do_GET(self):
        self.serve()

    do_POST = do_PUT = do_GET

    def reply(self, status, body, content="application/json", challenge=None):
        data = body.encode("utf-8")
        self.send_response(status)
        if challenge:
            self.send_header("WWW-Authenticate", challenge)
        self.send_header("Content-Type", content)
        self.send_header("Content-Length", str(len(data)))
        self.send_header("Connection", "close")
        self.end_headers()
        self.wfile.write(data)

    def error(self, status, sub):
        self.reply(status, json.dumps(dict(statusCode=6, statusString="Invalid Content", subStatusCode=sub)))

    def serve(self):
        body = self.rfile.read(int(self.headers.get("Content-Length") or 0))
        if not digest_ok(self.headers.get("Authorization", ""), self.command, self.path):
            nonce = secrets.token_hex(16)
            with LOCK:
                NONCES.add(nonce)
            algorithm = DATA.get("algorithm", "MD5")
            self.reply(401, "<userCheck><statusValue>401</statusValue></userCheck>", "application/xml",
                       'Digest qop="auth", realm="%s", nonce="%s", algorithm=%s' % (REALM, nonce, algorithm))
            return
        path = self.path.split("?")[0]
        if self.command == "GET" and path == "/ISAPI/System/deviceInfo":
            self.reply(200, '<?xml version="1.0" encoding="UTF-8"?><DeviceInfo><deviceName>Checador</deviceName>'
                            "<model>%s</model><serialNumber>%s</serialNumber></DeviceInfo>"
                       % (DATA["model"], DATA["serialNumber"]), "application/xml")
            return
        try:
            request = json.loads(body or b"{}")
        except ValueError:
            return self.error(400, "badJsonFormat")
        with LOCK:
            self.isapi(path, request)

    def isapi(self, path, request):
        if self.command == "POST" and path == "/ISAPI/AccessControl/UserInfo/Search":
            chosen, head = page(USERS, request.get("UserInfoSearchCond") or {})
            if chosen:
                head["UserInfo"] = chosen
            return self.reply(200, json.dumps(dict(UserInfoSearch=head)))
        if path in ("/ISAPI/AccessControl/UserInfo/Record", "/ISAPI/AccessControl/UserInfo/Modify") \
                and self.command == ("POST" if path.endswith("Record") else "PUT"):
            user = request.get("UserInfo") or {}
            number = user.get("employeeNo")
            if not isinstance(number, str) or not re.fullmatch(r"[A-Za-z0-9_-]{1,32}", number) \
                    or not user.get("name") or user.get("userType") not in ("normal", "blackList", "visitor"):
                return self.error(400, "badParameters")
            known = next((u for u in USERS if u["employeeNo"] == number), None)
            if path.endswith("Record"):
                if known is not None:
                    return self.error(400, "employeeNoAlreadyExist")
                USERS.append(dict(employeeNo=number, name=user["name"], userType=user["userType"]))
            elif known is None:
                return self.error(400, "employeeNoNotExist")
            else:
                known.update(name=user["name"], userType=user["userType"])
            return self.reply(200, json.dumps(dict(statusCode=1, statusString="OK", subStatusCode="ok")))
        if self.command == "POST" and path == "/ISAPI/AccessControl/AcsEvent":
            cond = request.get("AcsEventCond") or {}
            try:
                start = datetime.fromisoformat(cond["startTime"])
                end = datetime.fromisoformat(cond["endTime"])
            except (KeyError, TypeError, ValueError):
                return self.error(400, "badParameters")
            chosen, head = page([e for e in EVENTS if start <= e["time"] <= end], cond)
            head["InfoList"] = [dict(major=5, minor=e["minor"], time=stamp(e["time"]), serialNo=e["serialNo"],
                                     employeeNoString=e["employeeNoString"], attendanceStatus=e["attendanceStatus"])
                                for e in chosen]
            return self.reply(200, json.dumps(dict(AcsEvent=head)))
        self.error(404, "notSupport")


if __name__ == "__main__":
    threading.Thread(target=answer_probes, daemon=True).start()
    server = ThreadingHTTPServer((ADDRESS, 80), Handler)
    print("Attendance clock stand-in on %s (HTTP 80, UDP %d)" % (ADDRESS, PORT), flush=True)
    server.serve_forever()
