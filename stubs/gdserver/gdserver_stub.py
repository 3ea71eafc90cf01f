#!/usr/bin/env python3
"""Stand-in for the gateway-device server (GD server, "CommServer").

The real GD server is a separate machine that keeps the control connections of the gateway
boxes in users' LANs and relays the program's commands to the boxes and to the cameras behind
them. It is not rebuilt here. This small HTTP server (Python 3 standard library only) answers
the paths the program's client (pl.solrivo.containerserver.connector.Connector) calls, see
shared/analysis/container.md section 2.4, from what each request carries:

  GET    /rest/device/{mac}/serverUrl          its own base URL, for a known gateway
  GET    /rest/device/{mac}                    the gateway (any MAC it was started with or that connected)
  GET    /rest/device/{mac}/forceUpgrade
  GET    /rest/device/{mac}/executeCommand     command output: WLAN scan rows, RSSI, scripts
  GET    /rest/device/{mac}/candidates         ICE candidates built from the STUN/TURN parameters
  GET    /rest/device/{mac}/setUpForwarding    UPnP forwarding result for the port asked for
  GET    /rest/device/{mac}/discover?make=     cameras of that make behind the gateway
  GET    /rest/device/{mac}/discoverCameraIp   IP address of a camera by its MAC
  GET    /rest/device/{mac}/tcpProxy           the local port of the proxy
  POST   /rest/device/{mac}/httpclient         relay to a camera; the stand-in plays the cameras
  POST   /device/{mac}/log                     gdclient logger configuration
  POST   /rest/dns, GET|DELETE /rest/dns/{fqdn} DNS records, kept in memory
  POST   /rest/batch                           the program's batch channel (one status per message)
  POST   /rest/device/{mac}/unblock, /rest/device/{mac}/disconnect
  GET    /rest/blockedDevices, /rest/stats/connected

Cameras answer the way their drivers parse: "key=value" rows (Vivotek "key='value'"), the
values a request sets are kept and read back; Compro answers "OK" to a setting, Brickcom
"statusCode=0", Vivotek the pairs set ("key=value key=value"). A firmware upload (multipart) is
written: its image (stubs/gdserver/firmware/, each holds its version) becomes the camera's version,
and the camera answers what its driver reads of an upgrade. Snapshots are a tiny JPEG. A gateway
whose MAC has a camera maker's prefix also plays that camera at 127.0.0.1 (a camera with the
gateway built in); gateways with prefix 00:11:32 are NAS boxes.

With --tunnel PORT it also stands for the firmware tunnel server (setting GDTServer.address/port),
to which the camera drivers post a firmware upload: the request goes to the camera that the program
answers for the cookie's LD_ID (GET {program}/hm/ld/{LD_ID} in the cookie's JSESSIONID session,
the gateway of its GC_ID), and the camera's answer comes back.

Like the real server it tells the program when a gateway connects: a CONNECTED batch posted to
the program's ClusterHandler at {program}/gd/batch. Control paths of the stand-in itself:
  GET /stub/connect?mac=..[&serial=..][&nas=true]   gateway (a NAS one) connects (CONNECTED batch to the program)
  GET /stub/disconnect?mac=..            gateway disconnects (DISCONNECTED batch)
  GET /stub/block?mac=..                 gateway is listed as blocked
  GET /stub/state                        what the stand-in holds

Start: python3 stubs/gdserver/gdserver_stub.py PORT [--program URL] [--gateway MAC ...]
       [--camera make,mac,ip[,port] ...] [--gw-version 3.0] [--connect-on-start] [--tunnel PORT]
The DB parameter gdserver.addresses must be http://127.0.0.1:PORT (no trailing slash).
"""

import argparse
import base64
import json
import threading
import time
import urllib.parse
import urllib.request
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer

LOCK = threading.Lock()
STATE = {"gateways": {}, "blocked": set(), "dns": {}, "registered": {}, "proxies": 0}
CAMERAS = []  # dicts: make, mac, ip, port, params
OPTS = None
SELF_URL = None
TINY_JPEG = bytes.fromhex("ffd8ffe000104a46494600010100000100010000ffd9")
CONTROL_KEYS = {"action", "group", "list", "profileid", "channel", "ch", "id", "type", "cmd", "stream", "streamid", "camera"}
DRIVERS = {"vivotek": "CameraVivotekGeneric", "brickcom": "CameraBrickcomGeneric", "compro": "CameraComproGeneric",
           "edimax": "CameraEdimaxGeneric", "trendnet": "CameraNipcaGeneric"}  # driver bean = devicedesc.driverclass
MAKE_PREFIXES = {"vivotek": "00:02:D1", "brickcom": "00:1A:07", "compro": "00:0F:0D", "edimax": "74:DA:38",
                 "trendnet": "00:14:D1"}
NAS_PREFIX = "00:11:32"  # gateways with this prefix are NAS boxes (DB parameter lanDevice.nasMacPrefixes)
FIRMWARE_KEYS = ("firmwareVersion", "FirmwareVersion", "Properties.Firmware.Version", "version", "system_info_firmwareversion")
BUILT_IN = {}  # gateway MAC -> camera played at 127.0.0.1 behind that gateway
DEFAULT_CAMERAS = [
    "vivotek,00:02:D1:00:00:01,192.168.1.101,80",
    "brickcom,00:1A:07:00:00:02,192.168.1.102,80",
    "compro,00:0F:0D:00:00:03,192.168.1.103,80",
    "edimax,74:DA:38:00:00:04,192.168.1.104,80",
    "trendnet,00:14:D1:00:00:05,192.168.1.105,80",
]


def log(msg):
    print(time.strftime("%H:%M:%S"), msg, flush=True)


def new_camera(spec):
    parts = [p.strip() for p in spec.split(",")]
    make, mac, ip = parts[0].lower(), parts[1].upper(), parts[2]
    port = int(parts[3]) if len(parts) > 3 else 80
    plain = mac.replace(":", "")
    params = {  # what the drivers read first: MAC, firmware version, capabilities
        "macAddress": mac, "firmwareVersion": "1.0.0", "statusCode": "0",
        "MACaddress": mac, "FirmwareVersion": "1.0.0",
        "Network.Interface.I0.Active.MACAddress": mac, "Properties.Firmware.Version": "1.0.0",
        "macaddr": mac, "version": "1.0.0", "signal": "80",
        "system_info_serialnumber": plain, "system_info_firmwareversion": "1.0.0",
        "capability_videoin_resolution": "176x144,320x240,640x480",
        "capability_videoin_codec": "mjpeg,h264", "capability_protocol_spush_mjpeg": "1",
        "motion_c0_enable": "0",  # motion detection window, off until the program sets it up
    }
    return {"make": make, "mac": mac, "ip": ip, "port": port, "params": params}


def new_gateway(mac, serial=None):
    major, _, minor = OPTS.gw_version.partition(".")
    return {"mac": mac, "publicIpAddress": "127.0.0.1", "localIpAddress": "192.168.1.2",
            "versionMajor": int(major), "versionMinor": int(minor or 0), "buildNo": 0, "deviceType": 0,
            "lastAlive": int(time.time() * 1000), "connectedDate": time.strftime("%Y-%m-%d %H:%M:%S"),
            "encryptedControlConnection": False, "gateway": True, "embedded": False,
            "nas": mac.upper().startswith(NAS_PREFIX),
            "stargate": False, "serialNumber": serial or "SN" + mac.replace(":", ""), "starlite": False,
            "upnpPortForwardingLocal": False, "upnpPort": 0}


def post_to_program(messages, devices):
    body = json.dumps({"messages": messages, "devices": devices}).encode()
    req = urllib.request.Request(OPTS.program.rstrip("/") + "/gd/batch", data=body, method="POST",
                                 headers={"Content-Type": "application/json; charset=UTF-8"})
    try:
        with urllib.request.urlopen(req, timeout=30) as r:
            log("batch %s to program: %s %s" % ([m["type"] for m in messages], r.status, r.read(200)))
    except Exception as e:  # the program may not be up yet
        log("batch %s to program failed: %s" % ([m["type"] for m in messages], e))


def connect(mac, serial=None, nas=False):
    with LOCK:
        gw = STATE["gateways"].setdefault(mac.upper(), new_gateway(mac, serial))
        gw["nas"] = gw["nas"] or nas
    device = {k: v for k, v in gw.items() if k != "connectedDate"}  # the program reads it with plain Gson,
    device["connectedDate"] = time.strftime("%Y-%m-%dT%H:%M:%SZ", time.gmtime())  # which takes ISO 8601 dates
    post_to_program([{"type": "CONNECTED", "mac": mac, "params": {"REST_URL": SELF_URL}}], {mac: device})


def disconnect(mac):
    with LOCK:
        STATE["gateways"].pop(mac.upper(), None)
    post_to_program([{"type": "DISCONNECTED", "mac": mac, "params": {
        "PUBLIC_IP_ADDRESS": "127.0.0.1", "REASON": "stand-in", "REST_URL": SELF_URL}}], {})


def command_output(command):
    cmd = command.strip()
    if "scanwlan" in cmd and "rssi" not in cmd:
        rows = []
        for i, (ssid, bssid, ch, enc, sig) in enumerate([("HomeNet", "00:11:22:33:44:55", 6, "22", 80),
                                                           ("Guest", "00:11:22:33:44:66", 11, "00", 45)]):
            rows.append("%02d 00 %-32s %02d %s %02d %s %02d" % (i + 1, ssid, len(ssid), bssid, ch, enc, sig))
        return "\n".join(rows) + "\n"
    if "rssi" in cmd or "iwpriv" in cmd:
        return "RSSI-A = -50\nRSSI-B = -52\n"
    return "executed: %s\n" % cmd


def camera_for(host, gw_mac=None):
    for cam in CAMERAS:
        if cam["ip"] == host:
            return cam
    if host in ("127.0.0.1", "localhost") and gw_mac:  # a camera with the gateway built in
        make = next((m for m, p in MAKE_PREFIXES.items() if gw_mac.upper().startswith(p)), None)
        if make:
            with LOCK:
                cam = BUILT_IN.get(gw_mac.upper())
                if cam is None:
                    cam = BUILT_IN[gw_mac.upper()] = new_camera("%s,%s,%s" % (make, gw_mac, host))
            return cam
    return None


def split_query(query):
    """Query items in order: (key, value) for k=v, (key, None) for a bare key."""
    items = []
    for part in query.split("&"):
        if not part:
            continue
        if "=" in part:
            k, v = part.split("=", 1)
            items.append((urllib.parse.unquote_plus(k), urllib.parse.unquote_plus(v)))
        else:
            items.append((urllib.parse.unquote_plus(part), None))
    return items


def play_camera(cmd, gw_mac=None):
    """Answers one relayed HTTP request the way the camera at that address would."""
    url = urllib.parse.urlsplit(cmd.get("url") or "")
    cam = camera_for(url.hostname, gw_mac)
    if cam is None:
        return {"result": "NOANSWER"}
    path, query = url.path, url.query
    body = base64.b64decode(cmd["body"]) if cmd.get("body") else b""
    if cmd.get("method") == "POST" and body and b"\r\n--" not in body[:4096] and b"=" in body:
        query = (query + "&" if query else "") + body.decode("latin-1")
    lower = path.lower()
    if lower.endswith((".jpg", "jpeg.cgi", "ss.cgi")):
        return ok(TINY_JPEG)
    if "upgrade" in lower or "upload" in lower:
        return ok(install_firmware(cam, body))
    items = split_query(query)
    if lower.endswith("privacybutton.cgi") and "enable=" in query:  # Vivotek privacy button set
        return ok(b"OK")
    if lower.endswith("editaccount.cgi"):  # Vivotek accounts: security_user_i{n}_name / _privilege
        q = dict((k, v) for k, v in items if v is not None)
        with LOCK:
            params = cam["params"]
            names = [k for k in params if k.startswith("security_user_i") and k.endswith("_name")]
            if q.get("method") == "add":
                n = len(names)
                params["security_user_i%d_name" % n] = q.get("username", "")
                params["security_user_i%d_privilege" % n] = q.get("privilege", "view")
            elif q.get("method") == "delete":
                for k in names:
                    if params[k] == q.get("username"):
                        params[k] = ""
        return ok(b"OK")
    writes = [(k, v) for k, v in items if v is not None and k not in CONTROL_KEYS]
    action = dict((k, v) for k, v in items if v is not None).get("action", "")
    is_write = writes and (cmd.get("method") == "POST" or "set" in lower or action in ("update", "set", "add", "remove")
                           or action == "" and not any(v is None for _, v in items))
    quote = "'" if cam["make"] == "vivotek" else ""
    eol = "\r\n" if cam["make"] == "vivotek" else "\n"  # Vivotek rows end in CRLF
    with LOCK:
        params = cam["params"]
        if is_write:
            for k, v in writes:
                params[k] = v
            if cam["make"] == "compro":
                return ok(b"OK")
            if cam["make"] == "vivotek":  # its setparam answers the pairs set, space-separated, unquoted
                return ok((" ".join("%s=%s" % (k, v) for k, v in writes) + eol).encode())
            rows = ["%s=%s%s%s" % (k, quote, v, quote) for k, v in writes]
            if cam["make"] == "brickcom":
                rows.insert(0, "statusCode=0")
            return ok((eol.join(rows) + eol).encode())
        wanted = [k for k, v in items if v is None]
        group = dict((k, v) for k, v in items if v is not None).get("group")
        if group:
            wanted.append(group)
        if wanted:
            rows = []
            for w in wanted:
                found = [(k, v) for k, v in params.items() if k == w or k.startswith(w)]
                rows += ["%s=%s%s%s" % (k, quote, v, quote) for k, v in (found or [(w, "")])]
        else:
            rows = ["%s=%s%s%s" % (k, quote, v, quote) for k, v in params.items()]
    return ok((eol.join(rows) + eol).encode())


def install_firmware(cam, body):
    """The camera writes the image of a multipart upload (the stand-in's images hold their version), tells of its reboot."""
    image = body.split(b"\r\n\r\n", 1)[-1].split(b"\r\n--", 1)[0].strip().decode("latin-1") if b"\r\n\r\n" in body else ""
    if image:
        with LOCK:
            cam["params"].update(dict.fromkeys(FIRMWARE_KEYS, image))
    if cam["make"] == "vivotek":
        lines = ["Update system image success", "Write new image complete", "Update armboot env success",
                 "Reboot system now !!"] if image else ["Invalid image"]
        return ("\r\n".join(lines + ["This connection will close"]) + "\r\n").encode()
    return b"OK" if cam["make"] == "compro" else b"statusCode=%d\nOK" % (0 if image else 1)


def ok(data):
    return {"result": "OK", "statusCode": 200, "body": base64.b64encode(data).decode()}


class Handler(BaseHTTPRequestHandler):
    protocol_version = "HTTP/1.1"

    def log_message(self, fmt, *args):
        log("%s %s" % (self.command, self.path))

    def send_json(self, obj, code=200):
        data = json.dumps(obj).encode()
        self.send_response(code)
        self.send_header("Content-Type", "application/json; charset=UTF-8")
        self.send_header("Content-Length", str(len(data)))
        self.end_headers()
        self.wfile.write(data)

    def read_body(self):
        n = int(self.headers.get("Content-Length") or 0)
        return self.rfile.read(n) if n else b""

    def do_GET(self):
        self.route("GET")

    def do_POST(self):
        self.route("POST")

    def do_PUT(self):
        self.route("PUT")

    def do_DELETE(self):
        self.route("DELETE")

    def route(self, method):
        url = urllib.parse.urlsplit(self.path)
        q = dict(urllib.parse.parse_qsl(url.query, keep_blank_values=True))
        parts = [urllib.parse.unquote(p) for p in url.path.split("/") if p]
        body = self.read_body() if method in ("POST", "PUT") else b""
        try:
            answer = self.answer(method, parts, q, body)
        except Exception as e:
            log("error: %r" % e)
            answer = {"status": "FAILURE", "errorCode": "ERROR"}
        if answer is None:
            self.send_json({"status": "FAILURE", "errorCode": "ERROR"}, 404)
        else:
            self.send_json(answer)

    def answer(self, method, parts, q, body):
        if parts[:1] == ["stub"]:
            return self.control(parts[1:], q)
        if parts[:1] == ["rest"]:
            parts = parts[1:]
        if not parts:
            return None
        if parts[0] == "batch" and method == "POST":
            return self.batch(json.loads(body or b"{}"))
        if parts[0] == "dns":
            return self.dns(method, parts[1:], body)
        if parts[0] == "blockedDevices":
            with LOCK:
                return {"status": "SUCCESS", "blockedDevices": [
                    {"mac": m, "serverUrl": SELF_URL, "publicIpAddress": "127.0.0.1"} for m in sorted(STATE["blocked"])]}
        if parts[:2] == ["stats", "connected"]:
            with LOCK:
                return {"status": "SUCCESS", "connectedCount": len(STATE["gateways"])}
        if parts[0] == "device" and len(parts) >= 2:
            return self.device(method, parts[1].upper(), parts[2] if len(parts) > 2 else "", q, body)
        return None

    def device(self, method, mac, op, q, body):
        with LOCK:
            gw = STATE["gateways"].get(mac)
        if op == "unblock":
            with LOCK:
                if mac not in STATE["blocked"]:
                    return {"status": "FAILURE", "errorCode": "UNBLOCKED"}
                STATE["blocked"].discard(mac)
            return {"status": "SUCCESS"}
        if op == "disconnect":
            if gw is None:
                return {"status": "FAILURE", "errorCode": "NOT_CONNECTED"}
            threading.Thread(target=disconnect, args=(gw["mac"],)).start()
            return {"status": "SUCCESS"}
        if gw is None:
            return {"status": "FAILURE", "errorCode": "ERROR"}
        if op == "serverUrl":
            return {"status": "SUCCESS", "serverUrl": SELF_URL}
        if op == "":
            return {"status": "SUCCESS", "device": gw}
        if op == "forceUpgrade":
            return {"status": "SUCCESS"}
        if op == "executeCommand":
            if not q.get("command"):
                return {"status": "FAILURE", "errorCode": "NO_COMMAND"}
            return {"status": "SUCCESS", "result": {"output": command_output(q["command"]), "statusCode": 0}}
        if op == "candidates":
            cands = "a=candidate:1 1 UDP 2130706431 %s 50000 typ host\r\n" % gw["localIpAddress"]
            if q.get("stunAddr"):
                cands += "a=candidate:2 1 UDP 1694498815 %s 50001 typ srflx raddr %s rport 50000\r\n" % (
                    gw["publicIpAddress"], gw["localIpAddress"])
            if q.get("turnAddr"):
                cands += "a=candidate:3 1 UDP 16777215 %s %s typ relay\r\n" % (q["turnAddr"], q.get("turnPort") or "3478")
            return {"status": "SUCCESS", "candidates": cands, "portRangeStart": 50000, "portRangeEnd": 50010}
        if op == "setUpForwarding":
            port = int(q.get("upnpPort") or 0) or 8000 + int(mac.replace(":", "")[-2:], 16)
            with LOCK:
                gw["upnpPort"] = port
            return {"status": "SUCCESS", "result": {"state": "Works", "upnpPort": port, "statusCode": 0,
                                                    "reason": "Success", "publicIp": gw["publicIpAddress"]}}
        if op == "discover":
            make = (q.get("make") or "").lower()
            if not make:
                return {"status": "FAILURE", "errorCode": "NO_MAKE"}
            return {"status": "SUCCESS", "devices": [
                {"mac": c["mac"], "ipAddress": c["ip"], "port": c["port"], "name": "%s camera" % c["make"],
                 "deviceDriver": DRIVERS.get(c["make"])}
                for c in CAMERAS if c["make"] == make]}
        if op == "discoverCameraIp":
            cam_mac = (q.get("mac") or "").upper()
            if not cam_mac:
                return {"status": "FAILURE", "errorCode": "NO_MAC"}
            for c in CAMERAS:
                if c["mac"] == cam_mac:
                    return {"status": "SUCCESS", "ipAddress": c["ip"]}
            if cam_mac == mac:  # the camera with this gateway built in
                return {"status": "SUCCESS", "ipAddress": "127.0.0.1"}
            return {"status": "FAILURE", "errorCode": "ERROR"}
        if op == "tcpProxy":
            port = q.get("localPort")
            if not port or port == "null":
                with LOCK:
                    STATE["proxies"] += 1
                    port = 40000 + STATE["proxies"]
            return {"status": "SUCCESS", "localPort": int(port)}
        if op == "httpclient" and method == "POST":
            return {"status": "SUCCESS", "result": play_camera(json.loads(body), mac)}
        if op == "log" and method == "POST":
            return {"status": "SUCCESS", "configurationResult": "SUCCESS"}
        if op == "registered":
            with LOCK:
                STATE["registered"][mac] = q.get("registered")
            return {"status": "SUCCESS"}
        return None

    def dns(self, method, parts, body):
        with LOCK:
            if method == "POST":
                rec = json.loads(body)
                STATE["dns"][rec.get("name")] = rec
                return {"status": "SUCCESS"}
            if not parts:
                return {"status": "FAILURE", "errorCode": "NO_NAME"}
            name = parts[0]
            if method == "DELETE":
                return {"status": "SUCCESS"} if STATE["dns"].pop(name, None) else {"status": "FAILURE", "errorCode": "ERROR"}
            rec = STATE["dns"].get(name)
            return {"status": "SUCCESS", "domainName": rec} if rec else {"status": "FAILURE", "errorCode": "NO_NAME"}

    def batch(self, batch):
        answers = []
        for m in batch.get("messages") or []:
            t, mac, params = m.get("type"), (m.get("mac") or "").upper(), m.get("params") or {}
            log("batch message %s mac=%s params=%s" % (t, mac, params))
            with LOCK:
                if t == "REGISTERED":
                    STATE["registered"][mac] = params.get("VALUE")
                elif t == "DOMAIN_NAME":
                    STATE["dns"][params.get("NAME")] = {"name": params.get("NAME"), "mac": mac,
                                                        "addressType": params.get("ADDRESS_TYPE")}
            if t == "SET_UP_UPNP":  # the gateway reports back as it would after trying UPnP
                port = int(params.get("PORT") or 0) or 8000
                status = {"state": "Works", "upnpPort": port, "statusCode": 0, "reason": "Success", "publicIp": "127.0.0.1"}
                msg = {"type": "UPNP_STATUS", "mac": mac, "params": {"VALUE": json.dumps(status)}}
                threading.Timer(0.5, post_to_program, args=([msg], {})).start()
            answers.append({"status": "SUCCESS"})
        return {"status": "SUCCESS", "msgResponses": answers}

    def control(self, parts, q):
        op = parts[0] if parts else "state"
        mac = q.get("mac") or ""
        if op == "connect" and mac:
            connect(mac, q.get("serial"), q.get("nas") == "true")
        elif op == "disconnect" and mac:
            disconnect(mac)
        elif op == "block" and mac:
            with LOCK:
                STATE["blocked"].add(mac.upper())
        with LOCK:
            return {"status": "SUCCESS", "serverUrl": SELF_URL, "gateways": sorted(STATE["gateways"]),
                    "blocked": sorted(STATE["blocked"]), "dns": STATE["dns"], "registered": STATE["registered"],
                    "cameras": [{k: c[k] for k in ("make", "mac", "ip", "port")} for c in CAMERAS]}


class Tunnel(Handler):
    """The firmware tunnel server: relays a request (an upload) to the camera named in its cookie, which it asks
    the program for with the cookie's session: "GC_ID=.., LD_ID=.., JSESSIONID=.." (GenericLanDevice)."""

    def route(self, method):
        body = self.read_body() if method in ("POST", "PUT") else b""
        cookie = dict(p.strip().split("=", 1) for p in (self.headers.get("Cookie") or "").split(",") if "=" in p)
        req = urllib.request.Request("%s/hm/ld/%s" % (OPTS.program.rstrip("/"), cookie.get("LD_ID")), headers={
            "Cookie": "JSESSIONID=%s" % cookie.get("JSESSIONID"), "Accept": "application/json"})
        with urllib.request.urlopen(req, timeout=30) as r:
            ld = json.loads(r.read() or b"null")
        gc = (ld or {}).get("gatewayClient") or {}
        answer = {"result": "NOANSWER"}
        if str(gc.get("gatewayClientId")) == cookie.get("GC_ID"):
            cmd = {"url": "http://%s:%s%s" % (ld["ipAddress"], ld["port"], self.path), "method": method,
                   "body": base64.b64encode(body).decode()}
            answer = play_camera(cmd, gc["mac"])
        data = base64.b64decode(answer.get("body") or "")
        self.send_response(200 if answer["result"] == "OK" else 502)
        self.send_header("Content-Length", str(len(data)))
        self.end_headers()
        self.wfile.write(data)


def main():
    global OPTS, SELF_URL
    ap = argparse.ArgumentParser(description="Stand-in for the gateway-device server")
    ap.add_argument("port", type=int)
    ap.add_argument("--program", default="http://127.0.0.1:8080", help="base URL of the program (ClusterHandler at /gd)")
    ap.add_argument("--gateway", action="append", default=[], help="MAC of a gateway known from the start")
    ap.add_argument("--camera", action="append", default=[], help="make,mac,ip[,port] of a camera behind the gateways")
    ap.add_argument("--gw-version", default="3.0", help="gdclient version the gateways report")
    ap.add_argument("--tunnel", type=int, help="port of the firmware tunnel server (setting GDTServer.port)")
    ap.add_argument("--connect-on-start", action="store_true", help="post CONNECTED for each --gateway at start")
    OPTS = ap.parse_args()
    SELF_URL = "http://127.0.0.1:%d" % OPTS.port
    CAMERAS.extend(new_camera(s) for s in (OPTS.camera or DEFAULT_CAMERAS))
    for mac in OPTS.gateway:
        STATE["gateways"][mac.upper()] = new_gateway(mac)
    server = ThreadingHTTPServer(("127.0.0.1", OPTS.port), Handler)
    if OPTS.tunnel:
        threading.Thread(target=ThreadingHTTPServer(("127.0.0.1", OPTS.tunnel), Tunnel).serve_forever, daemon=True).start()
    log("gateway-device server stand-in on %s, program at %s" % (SELF_URL, OPTS.program))
    if OPTS.connect_on_start:
        for mac in OPTS.gateway:
            threading.Thread(target=connect, args=(mac,)).start()
    server.serve_forever()


if __name__ == "__main__":
    main()
