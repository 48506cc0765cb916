#!/usr/bin/env python3
"""Stand-in for the company's fiscal register server (fiscal_register_host), which
android.taxi.fiscal.FiscalRegisterService calls: POST <host><Method> with a JSON body, JSON reply;
an error is a non-200 status with the message as text. It keeps, in memory, one register per
device (handing out the test certificate register.p12), the product list, the invoices with their
consecutive numbers per premise, device, year and kind (invoice or order form), duplicates and the
daily statistics, all computed from what the app sends.

    python3 stubs/fiscal/fiscal_register.py [port]      (default 8090)
"""
import json, os, sys, threading
from datetime import datetime, timedelta
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer

HERE = os.path.dirname(os.path.abspath(__file__))
FMT = "%Y-%m-%d %H:%M:%S"
CERT = list(open(os.path.join(HERE, "register.p12"), "rb").read())
# four tariffs, each: start fee, price per km, price per hour of waiting
PRODUCTS = [{"productTitle": t, "price": p} for tariff in (("3.00", "1.50", "15.00"), ("3.50", "1.80", "18.00"),
                                                            ("4.00", "2.00", "20.00"), ("5.00", "2.50", "25.00"))
            for t, p in zip(("Start", "Km", "Cakanje"), tariff)]
lock = threading.Lock()
registers = {}   # imei -> register
invoices = []    # invoice dicts in the app's own field names, plus "imei" and "report"


def register_for(imei, login=""):
    if imei not in registers:
        n = len(registers) + 1
        registers[imei] = {
            "IMEI": imei, "BusinessPremiseID": "TAXI1", "IdBusinessPremise": 1, "ElectronicDeviceID": "B%d" % n,
            "IDRegister": n, "IDLegalEntity": 1, "NumberingStructure": "B", "PhoneNumber": "",
            "CertificateBytes": CERT, "CertificatePassword": "register", "CertificateAlias": "register",
            "IsForeignOperator": False, "UseHALEPrintingHeader": False,
            "OperatorVATNumber": "87654321", "OperatorTitle": "Unit " + login.split(":")[-1],
            "LegalEntityTitle": "Taxi stand-in d.o.o.", "LegalEntityVATNumber": "12345678",
            "LegalEntityAddress": "Testna ulica 1", "LegalEntityPost": "1000 Ljubljana",
            "LegalEntityTaxableEntity": True, "LegalEntityTaxableEntityTaxRate": "9.50",
            "BusinessPremiseIsValidated": False, "Message": None, "report": 1}
    return registers[imei]


def order_form(inv):
    return inv.get("paymentType") in (1, 5)


def last_of_kind(reg, year, of):
    mine = [i for i in invoices if i["registerCode"] == reg["ElectronicDeviceID"] and i["invoiceYear"] == year
            and order_form(i) == of]
    return max(mine, key=lambda i: i["invoiceNumber"]) if mine else None


def public(inv):
    return {k: v for k, v in inv.items() if k not in ("imei", "report")}


def store(inv, reg, number, year):
    inv.update(idInvoice=len(invoices) + 1, invoiceNumber=number, invoiceYear=year, imei=reg["IMEI"],
               report=reg["report"], businessPremiseCode=reg["BusinessPremiseID"],
               registerCode=reg["ElectronicDeviceID"])
    inv.setdefault("duplicateConsecutiveNumber", 0)
    inv.setdefault("returnsAmount", "0")
    invoices.append(inv)
    return inv


def by_id(req):
    return next(i for i in invoices if i["idInvoice"] == req["idInvoice"])


def handle(method, req):
    now = datetime.now()
    if method == "Register":
        reg = register_for(req["imei"], req.get("login", ""))
        return dict(reg, ServerDateTime=now.strftime(FMT))
    if method == "OfflineInvoice":
        inv = req["Invoice"]
        reg = next(r for r in registers.values() if r["IDRegister"] == inv["IDRegister"])
        return {"Invoice": public(store(inv, reg, inv["invoiceNumber"], inv["invoiceYear"]))}
    if method in ("InvoiceDuplicate", "InvoiceValidation"):
        inv = by_id(req)
        if method == "InvoiceDuplicate":
            inv["duplicateConsecutiveNumber"] += 1
        else:
            inv.update(eor=req.get("eor"), zoi=req.get("zoi"), qrCodeString=req.get("qrCodeString"))
        return {"duplicateConsecutiveNumber": inv["duplicateConsecutiveNumber"]}
    if req.get("imei") not in registers:
        raise KeyError("Unknown register " + str(req.get("imei")))
    reg = registers[req["imei"]]
    if method == "ProductList":
        return {"Products": PRODUCTS}
    if method == "BusinessPremiseValidate":
        reg["BusinessPremiseIsValidated"] = True
        return {}
    if method == "Invoice":
        inv = req["Invoice"]
        last = last_of_kind(reg, now.year, order_form(inv))
        inv["issueDateTimeString"] = now.strftime(FMT)
        return {"Invoice": public(store(inv, reg, (last["invoiceNumber"] if last else 0) + 1, now.year))}
    if method == "DailyStatistics":
        since = (now - timedelta(hours=req["hours"])).strftime(FMT)
        return {"dailyReportConsecutiveNumber": reg["report"],
                "invoices": [public(i) for i in invoices if i["imei"] == reg["IMEI"] and i["report"] == reg["report"]
                             and i["issueDateTimeString"] >= since]}
    if method == "DailyStatisticsReset":
        reg["report"] += 1
        return {}
    if method == "SelectedInvoiceDuplicateData":
        try:
            number = int(req["invoiceNumber"])
        except ValueError:
            return {"errorCode": 2}
        doc = [i for i in invoices if i["registerCode"] == reg["ElectronicDeviceID"] and i["invoiceNumber"] == number
               and i["documentType"] == req["documentType"] and i["invoiceYear"] == req["invoiceYear"]]
        return {"errorCode": 0, "invoice": public(doc[0])} if doc else {"errorCode": 3}
    if method == "LastInvoiceAndOrderForm":
        last = [last_of_kind(reg, now.year, of) for of in (False, True)]
        return {"InvoiceList": [public(i) for i in last if i], "IDLegalEntity": reg["IDLegalEntity"],
                "IDBusinessPremise": reg["IdBusinessPremise"], "IDRegister": reg["IDRegister"]}
    raise KeyError("Unknown method " + method)


class Handler(BaseHTTPRequestHandler):
    def do_POST(self):
        body = self.rfile.read(int(self.headers.get("Content-Length", 0)))
        try:
            with lock:
                status, out = 200, json.dumps(handle(self.path.strip("/"), json.loads(body or b"{}", parse_float=str)))
        except Exception as e:
            status, out = 400, "%s: %s" % (type(e).__name__, e)
        data = out.encode()
        self.send_response(status)
        self.send_header("Content-Type", "application/json; charset=utf-8" if status == 200 else "text/plain")
        self.send_header("Content-Length", str(len(data)))
        self.end_headers()
        self.wfile.write(data)


if __name__ == "__main__":
    port = int(sys.argv[1]) if len(sys.argv) > 1 else 8090
    print("fiscal register stand-in on http://localhost:%d/" % port, flush=True)
    ThreadingHTTPServer(("localhost", port), Handler).serve_forever()
