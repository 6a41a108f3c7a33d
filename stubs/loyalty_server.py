#!/usr/bin/env python3
"""Stand-in for the outside loyalty service of vouchers and cashless (monedero) cards (a stub:
small, loopback only). Python 3 standard library only.

The app calls it at fixed https addresses (Tpv.java: .../v1/api/generate_money, mark_money,
finalice_money, try_remove_money_from_card/, add_money_to_card/, info_card) with the cloud's
cashless token as "Authorization: Bearer <token>". stubs/run-app.sh makes those host names resolve
to this stand-in's loopback address for the app's JVM only and has that JVM trust this stand-in's
own certificate, made at each start. It keeps its own state in memory:
- vouchers: generated for an amount (cents) and a number of days, marked by a sale (document
  guid), then finalized by that sale (used) or released (cancel "1"). An unknown, used, expired or
  already marked voucher is refused.
- cards: the issued card numbers (--cards) with their money, gift money and four counters, charged
  (add_money_to_card), paid from (try_remove_money_from_card: money first, then gift money) and
  read (info_card). An unknown card or too little balance is refused. A repeated transaction_uuid
  gets the reply of the first one, so a retried request is not applied twice.
Refusals are answered with status "error" and an error_message, as the app reads them.

  python3 stubs/loyalty_server.py --cert CERT.pem --key KEY.pem --token TOKEN
      [--address 127.0.0.1] [--port 443] [--cards 1001,1002,1003] [--state-port 0]
tries --address, then 127.0.0.2 ... 127.0.0.20 (all loopback) on --port until one is free, and
prints "LISTENING <address> <port>"; GET /stub/state (also over plain http on 127.0.0.1:<state
port>, printed as "STATE <port>") shows the vouchers, cards, movements and refusals.
"""
import argparse
import datetime
import json
import secrets
import ssl
import sys
import threading
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import urlparse


def now():
    return datetime.datetime.now()


def cents(value):
    try:
        return int(round(float(str(value).replace(",", "."))))
    except (TypeError, ValueError):
        return 0


def euros(value):
    return ("%.2f" % (value / 100.0)).replace(".", ",")


class Refused(Exception):
    pass


class State:
    def __init__(self, cards):
        self.lock = threading.RLock()
        self.vouchers = {}          # barcode -> voucher
        self.cards = {number: {"card_number": number, "card_name": "Tarjeta %s" % number, "actual_money": 0,
                               "actual_free_money": 0, "counters": [0, 0, 0, 0]} for number in cards}
        self.movements = []         # card and voucher operations, in order
        self.transactions = {}      # transaction_uuid -> reply already given
        self.refusals = []          # refused requests and why

    # ---- vouchers -----------------------------------------------------------------------
    def generate(self, body):
        amount = cents(body.get("money_quantity"))
        days = cents(body.get("caduca_dias")) or 30
        if amount <= 0:
            raise Refused("Importe del vale no válido")
        barcode = "".join(secrets.choice("0123456789") for _ in range(12))
        while barcode in self.vouchers:
            barcode = "".join(secrets.choice("0123456789") for _ in range(12))
        voucher = {"barcode": barcode, "uniquename": "VALE-%05d" % (len(self.vouchers) + 1),
                   "money_quantity": amount, "status": "emitido", "issued_by": body.get("document_guid", ""),
                   "document_guid": "", "expires": (now() + datetime.timedelta(days=days)).strftime("%Y-%m-%d"),
                   "description": body.get("description", "")}
        self.vouchers[barcode] = voucher
        self.record("GENERATE_MONEY", body, barcode=barcode, amount=amount)
        return self.voucher_data(voucher)

    def mark(self, body):
        barcode = str(body.get("barcode", "")).strip()
        document = str(body.get("document_guid", ""))
        voucher = self.vouchers.get(barcode)
        if voucher is None:
            raise Refused("Vale %s no encontrado" % barcode)
        if voucher["status"] == "usado":
            raise Refused("Vale %s ya utilizado" % barcode)
        if voucher["status"] == "marcado":
            raise Refused("Vale %s ya está en uso en una venta" % barcode)
        if voucher["expires"] < now().strftime("%Y-%m-%d"):
            raise Refused("Vale %s caducado el %s" % (barcode, voucher["expires"]))
        if not document:
            raise Refused("Falta el documento de la venta")
        voucher.update(status="marcado", document_guid=document)
        self.record("MARK_MONEY", body, barcode=barcode, amount=voucher["money_quantity"])
        return self.voucher_data(voucher)

    def finalize(self, body):
        document = str(body.get("document_guid", ""))
        cancel = str(body.get("cancel", "0")) == "1"
        marked = [v for v in self.vouchers.values() if v["document_guid"] == document and v["status"] == "marcado"]
        if not marked and not any(v["document_guid"] == document for v in self.vouchers.values()):
            raise Refused("No hay vales marcados para el documento %s" % document)
        for voucher in marked:
            if cancel:
                voucher.update(status="emitido", document_guid="")
            else:
                voucher.update(status="usado", used_at=now().strftime("%Y-%m-%d %H:%M:%S"))
        self.record("FINALIZE_MONEY", body, barcodes=[v["barcode"] for v in marked], cancel=cancel)
        return {"document_guid": document, "vouchers": [self.voucher_data(v) for v in marked]}

    @staticmethod
    def voucher_data(voucher):
        return {"barcode": voucher["barcode"], "uniquename": voucher["uniquename"],
                "money_quantity": voucher["money_quantity"], "caduca": voucher["expires"], "status": voucher["status"]}

    # ---- cards --------------------------------------------------------------------------
    def card(self, body):
        number = str(body.get("card_number", "")).strip()
        card = self.cards.get(number)
        if card is None:
            raise Refused("Tarjeta %s no encontrada" % number)
        return card

    def card_data(self, card):
        data = dict(card)
        data["counters"] = [{"card_counter": i + 1, "card_counter_qty": qty} for i, qty in enumerate(card["counters"])]
        return data

    def add_money(self, body):
        card = self.card(body)
        money = cents(body.get("money_quantity"))
        free = cents(body.get("free_money_quantity"))
        counters = [cents(body.get("counter_%d" % (i + 1))) for i in range(4)]
        if money < 0 or free < 0 or min(counters) < 0:
            raise Refused("Importe de recarga no válido")
        card["actual_money"] += money
        card["actual_free_money"] += free
        card["counters"] = [have + add for have, add in zip(card["counters"], counters)]
        self.record("ADD_MONEY_TO_CARD", body, card=card["card_number"], money=money, free_money=free,
                    counters=counters, paid=cents(body.get("pay_amount")))
        return self.card_data(card)

    def remove_money(self, body):
        card = self.card(body)
        amount = cents(body.get("money_quantity"))
        counters = [cents(body.get("counter_%d" % (i + 1))) for i in range(4)]
        if amount < 0 or min(counters) < 0 or (amount == 0 and not any(counters)):
            raise Refused("Importe no válido")
        available = card["actual_money"] + card["actual_free_money"]
        if amount > available:
            raise Refused("Saldo insuficiente. DI=%s DIR=%s" % (euros(card["actual_money"]), euros(card["actual_free_money"])),
                          {"actual_money": card["actual_money"], "actual_free_money": card["actual_free_money"],
                           "card_number": card["card_number"], "card_name": card["card_name"]})
        short = [i + 1 for i in range(4) if counters[i] > card["counters"][i]]
        if short:
            raise Refused("Contador %d insuficiente" % short[0])
        used_money = min(amount, card["actual_money"])
        used_free = amount - used_money
        card["actual_money"] -= used_money
        card["actual_free_money"] -= used_free
        card["counters"] = [have - take for have, take in zip(card["counters"], counters)]
        self.record("CONSUME", body, card=card["card_number"], money=used_money, free_money=used_free, counters=counters)
        return self.card_data(card), {"used_money": used_money, "used_free_money": used_free,
                                      "card_name": card["card_name"], "pago_token": False}

    def record(self, funcion, body, **details):
        self.movements.append(dict(details, funcion=funcion, at=now().strftime("%Y-%m-%d %H:%M:%S"),
                                   transaction_uuid=body.get("transaction_uuid", ""),
                                   document_guid=body.get("document_guid", ""), tpv=body.get("tpv", "")))

    # ---- dispatch -----------------------------------------------------------------------
    def call(self, name, body):
        with self.lock:
            transaction = str(body.get("transaction_uuid", ""))
            if transaction and (name, transaction) in self.transactions:
                return self.transactions[(name, transaction)]
            try:
                extra = {}
                if name == "generate_money":
                    data = self.generate(body)
                elif name == "mark_money":
                    data = self.mark(body)
                elif name == "finalice_money":
                    data = self.finalize(body)
                elif name == "add_money_to_card":
                    data = self.add_money(body)
                elif name == "try_remove_money_from_card":
                    data, extra = self.remove_money(body)
                elif name == "info_card":
                    data = self.card_data(self.card(body))
                else:
                    return None
                reply = dict(extra, status="ok", data=data)
            except Refused as refusal:
                message = refusal.args[0]
                data = dict(refusal.args[1]) if len(refusal.args) > 1 else {}
                data["error_message"] = message
                reply = {"status": "error", "error_message": message, "data": data}
                self.refusals.append({"funcion": body.get("funcion", name), "error_message": message,
                                      "card_number": body.get("card_number", ""), "barcode": body.get("barcode", ""),
                                      "at": now().strftime("%Y-%m-%d %H:%M:%S")})
            if transaction:
                self.transactions[(name, transaction)] = reply
            return reply

    def snapshot(self):
        with self.lock:
            return {"vouchers": list(self.vouchers.values()), "cards": list(self.cards.values()),
                    "movements": self.movements, "refusals": self.refusals}


class JsonHandler(BaseHTTPRequestHandler):
    """A handler of a stand-in's state and token that answers JSON (also used by waylet_server)."""
    name = "loyalty_server"
    state = None
    token = ""
    protocol_version = "HTTP/1.1"

    def log_message(self, fmt, *args):
        sys.stderr.write("%s: %s\n" % (self.name, fmt % args))

    def reply(self, payload, status=200):
        data = json.dumps(payload, ensure_ascii=False).encode("utf-8")
        self.send_response(status)
        self.send_header("Content-Type", "application/json; charset=utf-8")
        self.send_header("Content-Length", str(len(data)))
        self.end_headers()
        self.wfile.write(data)


class Handler(JsonHandler):
    def do_GET(self):
        if urlparse(self.path).path.rstrip("/") == "/stub/state":
            return self.reply(self.state.snapshot())
        self.reply({"status": "error", "error_message": "not found"}, 404)

    def do_POST(self):
        length = int(self.headers.get("Content-Length") or 0)
        raw = self.rfile.read(length).decode("utf-8", "replace") if length else ""
        if self.headers.get("Authorization", "") != "Bearer " + self.token:
            return self.reply({"status": "error", "error_message": "Token no válido"}, 401)
        try:
            body = json.loads(raw) if raw.strip() else {}
        except ValueError:
            return self.reply({"status": "error", "error_message": "JSON no válido"}, 400)
        path = urlparse(self.path).path.rstrip("/")
        if not path.startswith("/v1/api/"):
            return self.reply({"status": "error", "error_message": "not found"}, 404)
        reply = self.state.call(path.rsplit("/", 1)[-1], body)
        if reply is None:
            return self.reply({"status": "error", "error_message": "not found"}, 404)
        sys.stderr.write("loyalty_server: %s %s -> %s %s\n" % (path, body.get("funcion", ""), reply["status"],
                                                              reply.get("error_message", "")))
        self.reply(reply)


def serve_https(handler, address, port, cert, key, state_port, name):
    """Serves handler over TLS on the port of the first free loopback address from address on
    (127.0.0.1-127.0.0.20), and plainly on 127.0.0.1:state_port for GET /stub/state; prints
    LISTENING and STATE once ready, or UNAVAILABLE and exits."""
    server = None
    for candidate in [address] + ["127.0.0.%d" % i for i in range(2, 21) if "127.0.0.%d" % i != address]:
        try:
            server = ThreadingHTTPServer((candidate, port), handler)
            break
        except OSError as error:
            sys.stderr.write("%s: %s:%d not available (%s)\n" % (name, candidate, port, error))
    if server is None:
        print("UNAVAILABLE port %d on 127.0.0.1-127.0.0.20" % port, flush=True)
        sys.exit(1)
    context = ssl.SSLContext(ssl.PROTOCOL_TLS_SERVER)
    context.load_cert_chain(cert, key)
    server.socket = context.wrap_socket(server.socket, server_side=True)
    server.daemon_threads = True
    state_server = ThreadingHTTPServer(("127.0.0.1", state_port), handler)
    state_server.daemon_threads = True
    handler.state_port = state_server.server_address[1]
    threading.Thread(target=state_server.serve_forever, daemon=True).start()
    print("LISTENING %s %d" % server.server_address, flush=True)
    print("STATE %d" % state_server.server_address[1], flush=True)
    try:
        server.serve_forever()
    except KeyboardInterrupt:
        pass


def main():
    parser = argparse.ArgumentParser(description=__doc__.split("\n")[0])
    parser.add_argument("--cert", required=True)
    parser.add_argument("--key", required=True)
    parser.add_argument("--token", required=True)
    parser.add_argument("--address", default="127.0.0.1")
    parser.add_argument("--port", type=int, default=443)
    parser.add_argument("--cards", default="1001,1002,1003")
    parser.add_argument("--state-port", type=int, default=0)
    args = parser.parse_args()
    Handler.state = State([c.strip() for c in args.cards.split(",") if c.strip()])
    Handler.token = args.token
    serve_https(Handler, args.address, args.port, args.cert, args.key, args.state_port, "loyalty_server")

if __name__ == "__main__":
    main()
