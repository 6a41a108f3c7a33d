#!/usr/bin/env python3
"""Stand-in for the Waylet payment service (a stub: small, loopback only). Python 3 standard
library only.

The app's WayletPayActivity calls it at its fixed https addresses (Globals.url_waylet_development
https://pre.wayletlabs.com/api/integrations, url_waylet_production https://pro.waylet.es/...) with
the cloud's Waylet token as the "x-api-key" header:
- POST /api/integrations/payments {"commerceId", "qrContent", "transactionId", "amounts": {"total"
  (cents), ...}} starts a payment: refused (HTTP 4xx) for a wrong key or commerce, an unknown wallet
  QR, a transaction id already used or a total that is not positive.
- GET /api/integrations/payments?transactionId=... answers its status: "PAID" with "amounts"
  {"ticket", "discount"} (cents; the wallet's coupon is the discount, the rest is taken from its
  balance) or "INVALID" with a "reason" when the balance does not cover it. An unknown transaction
  is refused (404).
stubs/run-app.sh makes those host names resolve to this stand-in's loopback address for the app's
JVM only and has that JVM trust the run's own certificate. It keeps its own state in memory: the
wallets (the QR codes that a customer's Waylet app shows), each with its balance and coupon, and
the payments.

  python3 stubs/waylet_server.py --cert CERT.pem --key KEY.pem --token TOKEN --commerce ID
      [--address 127.0.0.1] [--port 443] [--wallets WAYLET-1001:5000,WAYLET-1002:500:150]
      [--state-port 0]
--wallets: QR:BALANCE_CENTS[:COUPON_CENTS],... It tries --address, then 127.0.0.2 ... 127.0.0.20
(all loopback) on --port until one is free, and prints "LISTENING <address> <port>"; on plain http
127.0.0.1:<state port> (printed as "STATE <port>") GET /stub/state shows wallets, payments and
refusals, and POST /stub/wallet?qr=QR&balance=CENTS[&coupon=CENTS] sets (or adds) a wallet.
"""
import argparse
import datetime
import json
import sys
import threading
from urllib.parse import parse_qs, urlparse

from loyalty_server import JsonHandler, cents, serve_https


def now():
    return datetime.datetime.now().strftime("%Y-%m-%d %H:%M:%S")


class Refused(Exception):
    pass


class State:
    def __init__(self, wallets, commerce):
        self.lock = threading.RLock()
        self.commerce = commerce
        self.wallets = {}           # qr -> wallet
        for spec in wallets:
            parts = spec.split(":")
            self.set_wallet(parts[0], parts[1] if len(parts) > 1 else 0, parts[2] if len(parts) > 2 else 0)
        self.payments = {}          # transactionId -> payment
        self.refusals = []

    def set_wallet(self, qr, balance, coupon=0):
        with self.lock:
            self.wallets[qr] = {"qr": qr, "balance": cents(balance), "coupon": cents(coupon)}
            return self.wallets[qr]

    def start(self, body):
        with self.lock:
            if str(body.get("commerceId", "")) != self.commerce:
                raise Refused(403, "Comercio %s no válido" % body.get("commerceId", ""))
            transaction = str(body.get("transactionId", "")).strip()
            if not transaction or transaction in self.payments:
                raise Refused(409, "Transacción %s no válida o repetida" % transaction)
            amounts = body.get("amounts") if isinstance(body.get("amounts"), dict) else {}
            total = cents(amounts.get("total"))
            if total <= 0:
                raise Refused(400, "Importe no válido")
            qr = str(body.get("qrContent", "")).strip()
            if qr not in self.wallets:
                raise Refused(404, "QR %s no reconocido" % qr)
            payment = {"transactionId": transaction, "qr": qr, "total": total, "status": "PENDING",
                       "amounts": {"total": total, "discount": 0, "ticket": 0}, "reason": "", "started": now()}
            self.payments[transaction] = payment
            return {"transactionId": transaction, "status": payment["status"]}

    def status(self, transaction):
        with self.lock:
            payment = self.payments.get(transaction)
            if payment is None:
                raise Refused(404, "Transacción %s no encontrada" % transaction)
            if payment["status"] == "PENDING":
                # The customer's wallet pays it: the coupon first, then the balance for the rest.
                wallet = self.wallets[payment["qr"]]
                discount = min(wallet["coupon"], payment["total"])
                ticket = payment["total"] - discount
                if ticket > wallet["balance"]:
                    payment.update(status="INVALID", reason="Saldo insuficiente en Waylet")
                else:
                    wallet["balance"] -= ticket
                    wallet["coupon"] -= discount
                    payment.update(status="PAID", amounts={"total": payment["total"], "discount": discount, "ticket": ticket})
                payment["decided"] = now()
            return {"transactionId": transaction, "status": payment["status"], "amounts": payment["amounts"],
                    "reason": payment["reason"]}

    def refuse(self, what, refusal):
        with self.lock:
            self.refusals.append({"request": what, "error": refusal.args[1], "at": now()})

    def snapshot(self):
        with self.lock:
            return {"commerceId": self.commerce, "wallets": list(self.wallets.values()),
                    "payments": list(self.payments.values()), "refusals": self.refusals}


class Handler(JsonHandler):
    name = "waylet_server"

    def stub_route(self, url):
        """The stand-in's own routes, on the plain http state port only."""
        if self.server.server_port != Handler.state_port:
            return False
        if url.path.rstrip("/") == "/stub/state" and self.command == "GET":
            self.reply(self.state.snapshot())
            return True
        if url.path.rstrip("/") == "/stub/wallet" and self.command == "POST":
            query = parse_qs(url.query)
            qr = query.get("qr", [""])[0].strip()
            if not qr:
                self.reply({"error": "qr missing"}, 400)
            else:
                self.reply(self.state.set_wallet(qr, query.get("balance", ["0"])[0], query.get("coupon", ["0"])[0]))
            return True
        self.reply({"error": "not found"}, 404)
        return True

    def authorized(self):
        if self.headers.get("x-api-key", "") == self.token:
            return True
        self.reply({"error": "x-api-key no válida"}, 401)
        return False

    def do_GET(self):
        url = urlparse(self.path)
        if self.stub_route(url) or not self.authorized():
            return
        if url.path.rstrip("/") != "/api/integrations/payments":
            return self.reply({"error": "not found"}, 404)
        transaction = parse_qs(url.query).get("transactionId", [""])[0]
        try:
            payment = self.state.status(transaction)
        except Refused as refusal:
            self.state.refuse("status " + transaction, refusal)
            return self.reply({"error": refusal.args[1]}, refusal.args[0])
        sys.stderr.write("waylet_server: status %s -> %s %s\n" % (transaction, payment["status"], payment["reason"]))
        self.reply(payment)

    def do_POST(self):
        url = urlparse(self.path)
        length = int(self.headers.get("Content-Length") or 0)
        raw = self.rfile.read(length).decode("utf-8", "replace") if length else ""
        if self.stub_route(url) or not self.authorized():
            return
        if url.path.rstrip("/") != "/api/integrations/payments":
            return self.reply({"error": "not found"}, 404)
        try:
            body = json.loads(raw) if raw.strip() else {}
        except ValueError:
            return self.reply({"error": "JSON no válido"}, 400)
        try:
            reply = self.state.start(body)
        except Refused as refusal:
            self.state.refuse("start " + str(body.get("transactionId", "")), refusal)
            sys.stderr.write("waylet_server: start refused: %s\n" % refusal.args[1])
            return self.reply({"error": refusal.args[1]}, refusal.args[0])
        sys.stderr.write("waylet_server: start %s -> %s\n" % (reply["transactionId"], reply["status"]))
        self.reply(reply, 201)


def main():
    parser = argparse.ArgumentParser(description=__doc__.split("\n")[0])
    parser.add_argument("--cert", required=True)
    parser.add_argument("--key", required=True)
    parser.add_argument("--token", required=True)
    parser.add_argument("--commerce", required=True)
    parser.add_argument("--address", default="127.0.0.1")
    parser.add_argument("--port", type=int, default=443)
    parser.add_argument("--wallets", default="WAYLET-1001:5000,WAYLET-1002:500:150")
    parser.add_argument("--state-port", type=int, default=0)
    args = parser.parse_args()
    Handler.state = State([w.strip() for w in args.wallets.split(",") if w.strip()], args.commerce)
    Handler.token = args.token
    serve_https(Handler, args.address, args.port, args.cert, args.key, args.state_port, "waylet_server")

if __name__ == "__main__":
    main()
