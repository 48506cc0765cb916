#!/usr/bin/env python3
"""Stand-in for FURS, the Slovenian tax authority's fiscal verification service, as
android.taxi.fiscal.FURS calls it (furs_host): HTTPS POST with the register's client certificate
(TLS 1.2, both sides' certificates chaining to the test root src/main/res/raw/si_trust_root.pem).
  v1/cash_registers/echo               {"Echo": x}  -> {"EchoResponse": x}
  v1/cash_registers/invoices/register  {"token": JWS of a BusinessPremiseRequest} -> a token
  v1/cash_registers/invoices           {"token": JWS of an InvoiceRequest} -> a token whose
                                       InvoiceResponse holds the EOR (UniqueInvoiceID) of that invoice
It checks the token's form (RS256 header naming the client certificate's serial, a signature, the
request's fields); the signature itself is not verified, and the answer is not signed.

    python3 stubs/fiscal/furs.py [port]      (default 8443)
"""
import base64, json, os, re, ssl, sys, uuid
from datetime import datetime
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer

HERE = os.path.dirname(os.path.abspath(__file__))
ROOT = os.path.join(HERE, "..", "..", "src", "main", "res", "raw", "si_trust_root.pem")
INVOICE_FIELDS = ("TaxNumber", "IssueDateTime", "NumberingStructure", "InvoiceIdentifier", "InvoiceAmount",
                  "PaymentAmount", "TaxesPerSeller", "ProtectedID")


def b64decode(s):
    return base64.urlsafe_b64decode(s + "=" * (-len(s) % 4))


def b64encode(obj):
    return base64.b64encode(json.dumps(obj).encode()).decode()


def answer(kind, header, **fields):
    payload = {kind: dict(Header={"MessageID": str(uuid.uuid4()), "DateTime": datetime.now().strftime(
        "%Y-%m-%dT%H:%M:%S"), "RequestMessageID": header.get("MessageID")}, **fields)}
    return {"token": b64encode({"alg": "RS256"}) + "." + b64encode(payload) + ".stand-in"}


def handle(path, req, client_serial):
    if path == "v1/cash_registers/echo":
        return {"EchoResponse": req["Echo"]}
    head, body, sig = req["token"].split(".")
    head = json.loads(b64decode(head))
    assert head.get("alg") == "RS256" and head.get("subject_name") and head.get("issuer_name"), "bad JWS header"
    assert head.get("serial") == client_serial, "JWS serial is not the client certificate's"
    assert b64decode(sig), "no signature"
    body = json.loads(b64decode(body))
    if path == "v1/cash_registers/invoices/register":
        bp = body["BusinessPremiseRequest"]
        assert bp["BusinessPremise"]["BusinessPremiseID"] and bp["BusinessPremise"]["TaxNumber"], "bad premise"
        return answer("BusinessPremiseResponse", bp["Header"])
    if path == "v1/cash_registers/invoices":
        inv = body["InvoiceRequest"]["Invoice"]
        missing = [f for f in INVOICE_FIELDS if f not in inv]
        assert not missing, "missing " + ", ".join(missing)
        assert re.fullmatch("[0-9a-f]{32}", inv["ProtectedID"]), "ProtectedID is not 32 hex characters"
        ident = inv["InvoiceIdentifier"]
        key = "%s/%s/%s/%s/%s" % (inv["TaxNumber"], ident["BusinessPremiseID"], ident["ElectronicDeviceID"],
                                  ident["InvoiceNumber"], inv["ProtectedID"])
        return answer("InvoiceResponse", body["InvoiceRequest"]["Header"],
                      UniqueInvoiceID=str(uuid.uuid5(uuid.NAMESPACE_URL, key)))
    raise KeyError(path)


class Handler(BaseHTTPRequestHandler):
    def do_POST(self):
        body = self.rfile.read(int(self.headers.get("Content-Length", 0)))
        try:
            serial = int(self.connection.getpeercert()["serialNumber"], 16)
            status, out = 200, json.dumps(handle(self.path.strip("/"), json.loads(body), serial))
        except Exception as e:
            status, out = 400, "%s: %s" % (type(e).__name__, e)
        data = out.encode()
        self.send_response(status)
        self.send_header("Content-Type", "application/json; charset=utf-8")
        self.send_header("Content-Length", str(len(data)))
        self.end_headers()
        self.wfile.write(data)


if __name__ == "__main__":
    port = int(sys.argv[1]) if len(sys.argv) > 1 else 8443
    ctx = ssl.SSLContext(ssl.PROTOCOL_TLS_SERVER)
    ctx.load_cert_chain(os.path.join(HERE, "furs-server.pem"))
    ctx.load_verify_locations(ROOT)
    ctx.verify_mode = ssl.CERT_REQUIRED
    server = ThreadingHTTPServer(("localhost", port), Handler)
    server.socket = ctx.wrap_socket(server.socket, server_side=True)
    print("FURS stand-in on https://localhost:%d/" % port, flush=True)
    server.serve_forever()
