#!/usr/bin/env python3
"""Stand-in for the VirtuaPOS cloud server and for the local "Windows" TPV server (a stub: small,
loopback only, no licences). Python 3 standard library only.

It answers the paths that Globals.calculateServersUrls builds (cloud mode, reached through the
wizard's external server URL "127.0.0.1:<port>" without https) and the local TPV protocol
(POST tpvext/android/ with a form field "data" holding the JSON, the function told apart by
funcion/funcion2, the reply base64 of its JSON). It keeps its own state in memory, seeded from
stubs/seed_catalog.json: worlds (demo and account), linked devices, the catalogue (synced in
batches), tables, closed sales, cash movements and X/Z reports, customers (and the NIF check), cloud documents and the
ImpRouter config. Licence fields always refuse: every device gets an expired date and mode 0.
It also keeps repair documents, annulled tables and the seed's table layouts (the demo world's
devices are linked into its tpvgroup), and serves the table cable at GET /cable (stubs/cloud_cable.py).

ImpRouter printers of the seed with port 0 are served at 127.0.0.1 and the --kitchen-port (the
kitchen printer stand-in of the run). GET /images/<name>-<rrggbb>.png serves the catalogue's article
images: a plain PNG of that one colour.

  python3 stubs/cloud_server.py [--port 0] [--seed stubs/seed_catalog.json] [--kitchen-port N]
prints "LISTENING <port>" once ready. GET /stub/state shows the state, GET /stub/sales the sales.
"""
import argparse
import base64
import datetime
import json
import os
import re
import sys
import struct
import threading
import time
import uuid
import zlib
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs, urlparse

import cloud_cable

BATCH = 25                      # catalogue rows per sync reply
REFUSED_LICENCE = {"license_expire_date": "2000-01-01", "license_mode": 0}
V5_TABLE = "virtuapos.cloud.table.v5"
V5_FUNCTION = "virtuapos.function.v5"
TABLE_FUNCTIONS = ("200340", "200365", "SALON")   # table functions served from the table state
# Cash movement functions: float, entry, supplier payment, withdrawal, and their cancellations.
CASH_SIGN = {"200000": 1, "200110": 1, "200100": -1, "200200": -1, "200001": -1, "200111": -1, "200101": 1, "200201": 1}
# Token of the loyalty stand-in, given by stubs/run-app.sh; empty: cashless stays off.
LOYALTY_TOKEN = os.environ.get("LOYALTY_TOKEN", "")
# Base key of the NFC cashless cards for this run (8 characters, at most twice a 4-byte UID), sent
# with the loyalty token; the app formats and reads the host's cards with it.
CASHLESS_KEY = os.urandom(4).hex() if LOYALTY_TOKEN else ""
# Key and commerce of the Waylet stand-in, given by stubs/run-app.sh; empty: Waylet stays off.
WAYLET_TOKEN = os.environ.get("WAYLET_TOKEN", "")
WAYLET_COMMERCE = os.environ.get("WAYLET_COMMERCE", "")
# The issuer of the VeriFactu records: the app's field (base64) and the world's key in the seed.
VERIFACTU_ISSUER = {"veriFactuNif": "nif", "veriFactuName": "company", "veriFactuAddress": "address",
                    "veriFactuLocality": "locality", "veriFactuZipcode": "zipcode"}


def b64(text, encoding="utf-8"):
    return base64.b64encode(str(text).encode(encoding, "replace")).decode("ascii")


def unb64(text):
    try:
        return base64.b64decode(text, validate=True).decode("utf-8")
    except Exception:
        return text


def num(value, default=0.0):
    try:
        return float(str(value).replace(",", "."))
    except (TypeError, ValueError):
        return default


def now():
    return datetime.datetime.now().strftime("%Y-%m-%d %H:%M:%S")


def money(value):
    return ("%.2f" % value).replace(".", ",")


class State:
    def __init__(self, seed):
        self.lock = threading.RLock()
        self.seed = seed
        self.worlds = seed["worlds"]
        self.devices = {}           # token -> device
        self.sales = []             # closed sales, normalised
        self.tables = {}            # "world:number:subtype" -> table
        self.movements = []         # cash movements
        self.reports = []           # X and Z reports
        self.drawer_openings = []   # drawer pulses sent to the terminals
        self.mails = []             # documents "sent" by mail
        self.chip_cards = [dict(c) for c in seed.get("chip_cards", [])]
        self.internal_money = [dict(c) for c in seed.get("internal_money", [])]
        self.internal_money_payments = []
        self.chip_payments = []
        self.coupons = [dict(c) for c in seed.get("coupons", [])]
        self.nfc_activations = []
        self.customers = [dict(c) for c in seed.get("customers", [])]
        self.documents = []
        self.improuter_revision = 1
        self.kitchen_port = 0
        self.annulled_tables = []   # tables annulled with function 200340
        self.repairs = []           # repair documents (type 31)
        self.cable_url = ""         # ws:// URL of the cable (set once the server listens)
        self.cable = cloud_cable.CableHub()

    # ---- devices and worlds -------------------------------------------------------------
    def link(self, body):
        if body.get("demoVersion") in (True, "true", "1"):
            world = next((w for w in self.worlds if w["demo"] and w["id_string"] == body.get("worldIdString")), None)
        else:
            world = next((w for w in self.worlds if not w["demo"] and w.get("mail") == body.get("mail")
                          and w.get("password") == body.get("password")), None)
        if world is None:
            return {"error": "ERROR", "description": "unknown world or credentials"}
        with self.lock:
            idtpv = len(self.devices) + 1
            device = {"idtpv": str(idtpv), "token": uuid.uuid4().hex, "world": world, "name": "TPV %d" % idtpv,
                      "serial": 1, "document_number": 0, "last_hash": "", "linked_at": now()}
            self.devices[device["token"]] = device
        reply = self.device_info(device)
        reply.update({"ntpv": b64(device["name"]), "virtuapos_string": b64(device["token"]),
                      "vmenu_string": "", "easyaddstring": "", "cashless_status": False,
                      "veriFactuSerial": device["serial"], "veriFactuDocumentNumber": device["document_number"] + 1,
                      "veriFactuLastHash": b64(device["last_hash"])})
        if LOYALTY_TOKEN:
            # the loyalty stand-in (stubs/loyalty_server.py) is running: cashless on, with its token
            reply.update({"cashless_status": True, "cashless_fidelier_token": b64(LOYALTY_TOKEN),
                          "cashless_key": b64(CASHLESS_KEY)})
        if WAYLET_TOKEN:
            # the Waylet stand-in (stubs/waylet_server.py) is running: its key and commerce
            reply.update({"waylet_token": b64(WAYLET_TOKEN), "waylet_commerceId": b64(WAYLET_COMMERCE),
                          "waylet_token_production": False})
        return reply

    def device_info(self, device):
        world = device["world"]
        info = {"idtpv": device["idtpv"], "world_id": str(world["id"]), "error": "ok",
                "tpv": {"pos_id": device["idtpv"], "tpvgroup_id": self.tpvgroup_id(world)},
                "veriFactuActive": world["verifactu"], "veriFactuConfirmed": world["verifactu"],
                "license": dict(REFUSED_LICENCE)}
        info.update({name: b64(world[key]) for name, key in VERIFACTU_ISSUER.items() if key in world})
        info.update(REFUSED_LICENCE)
        info.update(self.group_info(world))
        return info

    def device_for(self, headers, body):
        auth = headers.get("Authorization", "")
        token = auth[7:] if auth.startswith("Bearer ") else auth.split('token="')[-1].rstrip('"')
        device = self.devices.get(token) or self.devices.get(body.get("android_virtuapos_string", ""))
        if device is None and body.get("android_idtpv"):
            device = next((d for d in self.devices.values() if d["idtpv"] == str(body["android_idtpv"])), None)
        return device

    # ---- catalogue ----------------------------------------------------------------------
    def catalogue_batch(self, offset, device, encoding, base_url=""):
        slots = []
        # A world with a catalogue of its own syncs that one instead of the shared one.
        for table in device["world"].get("catalog", self.seed["catalog"]):
            rows = table["datos"] or [None]
            slots += [(table, index, row) for index, row in enumerate(rows)]
        chunk = slots[offset:offset + BATCH]
        data = []
        for table, index, row in chunk:
            if not data or data[-1]["tabla"] != table["tabla"]:
                data.append({"tabla": table["tabla"], "existen": "1", "borrar_actual": "1" if index == 0 else "0",
                             "datos_tipos": [table["datos_tipos"]], "datos": []})
            if row is not None:
                # Image paths held root-relative in the seed are sent as this server's own URLs.
                if str(row.get("image_path", "")).startswith("/"):
                    row = dict(row, image_path=base_url + row["image_path"])
                data[-1]["datos"].append(self.encode_row(table["datos_tipos"], row, encoding))
        end = offset + len(chunk)
        reply = {"funcion": "sincro", "data": data, "lineas_enviadas": str(end),
                 "finalizado": "1" if end >= len(slots) else "0"}
        reply.update(self.device_info(device))
        return reply

    @staticmethod
    def encode_row(types, row, encoding):
        return {col: b64(row.get(col, ""), encoding) if kind in ("CHAR", "TEXT") else str(row.get(col, ""))
                for col, kind in types.items()}

    def function_template(self, device):
        template = self.seed["function_buttons"]
        # A world may hold rows of its own (an empty list: the types are replaced by nothing).
        rows = device["world"].get("function_buttons", template["datos"])
        table = {"tabla": template["tabla"], "existen": "1", "borrar_actual": "0",
                 "replace_id_tipos": template["replace_id_tipos"], "datos_tipos": [template["datos_tipos"]],
                 "datos": [self.encode_row(template["datos_tipos"], row, "utf-8") for row in rows]}
        return {"funcion": "sincro", "funcion2": "tpv_functions", "data": [table]}

    # ---- sales --------------------------------------------------------------------------
    def close_sale(self, body, device):
        sale_uuid = body.get("sale_uuid") or body.get("uniqueID") or body.get("payload_uuid") or uuid.uuid4().hex
        with self.lock:
            sale = next((s for s in self.sales if s["sale_uuid"] == sale_uuid), None)
            if sale is None:
                table = body.get("table", {})
                if body.get("schema") == "virtuapos.sale.close.v5":
                    # the waiter and each line's additives and menu dishes (linked_lines) as the app sent them
                    lines = [dict({k: l[k] for k in ("waiter_id", "waiter_name_snapshot", "additives", "linked_lines") if k in l},
                                  name=l.get("name", ""), plu=l.get("plu", ""), quantity=num(l.get("quantity"), 1),
                                  unit_price=num(l.get("unit_price"))) for l in body.get("lines", []) if not l.get("deleted")]
                    payments = [{"name": p.get("payment_method_name", p.get("name", "")), "amount": num(p.get("amount"))}
                                for p in body.get("payments", [])]
                    total = num(body.get("totals", {}).get("total"))
                    number, subtype = table.get("number", 0), table.get("subtype", 0)
                else:
                    lines = [{"name": l.get("nombre_ex") or unb64(l.get("nombre", "")), "plu": l.get("plu", ""),
                              "quantity": num(l.get("cantidad"), 1), "unit_price": num(l.get("precio"))}
                             for l in body.get("articulos", []) if str(l.get("borrado", "0")) != "1"]
                    payments = [{"name": p.get("nombre", ""), "amount": num(p.get("importe"))} for p in body.get("fdp", [])]
                    total = num(body.get("total"))
                    number, subtype = body.get("mesa_numero", 0), body.get("mesa_subtipo", 0)
                world = device["world"] if device else {"id": 0, "company": "", "nif": ""}
                sale = {"sale_uuid": sale_uuid, "document_id": len(self.sales) + 1, "world_id": world["id"],
                        "idtpv": device["idtpv"] if device else "", "date": now(), "lines": lines,
                        "payments": payments, "total": total, "table": number, "z": len([r for r in self.reports if r["kind"] == "Z"]) + 1}
                sale["document_name"] = "T%s-%06d" % (sale["idtpv"] or "0", sale["document_id"])
                sale.update({k: table[k] for k in ("waiter_id", "waiter_name_snapshot") if k in table})
                self.note_app_document(sale, body)
                self.sales.append(sale)
                if device:
                    device["document_number"] += 1
                    document = body.get("document", {})
                    device["last_hash"] = document.get("verifactu_hash", body.get("veriFactuHash", device["last_hash"]))
                    device["last_document_name"] = document.get("document_name", body.get("veriFactuDocumentName", ""))
                self.tables.pop(self.table_key(device, number, subtype), None)
        return {"funcion": "imprimir", "uniqueID": sale_uuid, "sale_uuid": sale_uuid, "document_id": sale["document_id"],
                "document_name": sale["document_name"], "imprimir": b64(self.ticket(sale, device)), "ok": True}

    def ticket(self, sale, device):
        world = device["world"] if device else {"company": "", "nif": ""}
        text = "$centrar$$letrag$%s$enter$$letrap$CIF: %s$enter$" % (world.get("company", ""), world.get("nif", ""))
        text += "$izquierda$Doc: %s$enter$Fecha: %s$enter$$enter$" % (sale["document_name"], sale["date"])
        for line in sale["lines"]:
            text += "%g x %s  %s$enter$" % (line["quantity"], line["name"], money(line["quantity"] * line["unit_price"]))
        text += "$letrag$TOTAL: %s$enter$$letrap$" % money(sale["total"])
        for payment in sale["payments"]:
            text += "%s: %s$enter$" % (payment["name"], money(payment["amount"]))
        return text + "$enter$$enter$$cortar$"

    def sale_status(self, body):
        sale_uuid = body.get("sale_uuid") or body.get("uniqueID") or body.get("payload_uuid")
        sale = next((s for s in self.sales if s["sale_uuid"] == sale_uuid), None)
        if sale:
            return {"result": "processed", "safe_to_remove_from_queue": True, "can_retry": False,
                    "document_id": sale["document_id"]}
        return {"result": "not_found", "safe_to_remove_from_queue": False, "can_retry": True}

    # ---- tables -------------------------------------------------------------------------
    @staticmethod
    def table_key(device, number, subtype):
        return "%s:%s:%s" % (device["world"]["id"] if device else 0, number, subtype)

    def table(self, device, number, subtype):
        key = self.table_key(device, number, subtype)
        return self.tables.setdefault(key, {"number": int(num(number)), "subtype": int(num(subtype)), "status": "closed",
                                            "revision": 0, "diners": 0, "waiter_id": 0, "proforma": False,
                                            "lines": {}, "payments": [], "legacy": None})

    def v5_table_reply(self, table):
        header = {k: table[k] for k in ("number", "subtype", "status", "revision", "diners", "waiter_id", "proforma")}
        return {"schema": V5_TABLE, "ok": True, "accepted": True, "table": header, "table_revision": table["revision"],
                "totals": {"discount": 0}, "lines": list(table["lines"].values()), "payments": table["payments"]}

    def v5_table_call(self, path, body, device):
        spec = body.get("table", {})
        with self.lock:
            table = self.table(device, spec.get("number", 0), spec.get("subtype", 0))
            if path.endswith("/get_table"):
                return self.v5_table_reply(table)
            if path.endswith("/snapshot") and self.revision_conflict(table, body):
                return {"ok": False, "conflict": True, "table_revision": table["revision"],
                        "message": "La mesa %s ha cambiado en otro equipo." % table["number"]}
            table["revision"] += 1
            if path.endswith("/close"):
                if body.get("reason") == "annulled":
                    self.note_annulled_table(device, table)
                table.update(status="closed", lines={}, payments=[], proforma=False)
                self.table_changed(device, table, body)
                return self.v5_table_reply(table)
            if path.endswith("/snapshot"):
                table["lines"] = {}
            for line in body.get("lines", []):
                table["lines"][line.get("line_uuid") or uuid.uuid4().hex] = line
            table["payments"] = body.get("payments", table["payments"])
            proforma = body.get("payload_type") == "proforma" or spec.get("status") == "proforma"
            table.update(status="proforma" if proforma else "open", proforma=proforma,
                         diners=spec.get("diners", table["diners"]), waiter_id=spec.get("waiter_id", table["waiter_id"]))
            self.table_changed(device, table, body)
            if body.get("move_to_table"):
                return self.move_table(device, table, body["move_to_table"], body)
            return self.proforma_reply(table) if proforma else self.v5_table_reply(table)

    def legacy_table_call(self, body, device):
        funcion = body.get("funcion", "")
        with self.lock:
            table = self.table(device, body.get("mesa_numero", 0), body.get("mesa_subtipo", 0))
            if funcion == "mesa":
                legacy = table["legacy"] or {}
                state = {"mesas_estado": "1" if legacy else "0",
                         "mesas_estado_data": {"descuento": legacy.get("descuento", 0), "id_cliente": legacy.get("cliente_id", "0"),
                                               "cliguid": legacy.get("cliguid", ""), "cliente_nombre": legacy.get("cliente_nombre", ""),
                                               "receq": legacy.get("cliente_receq", "0"), "id_camarero": legacy.get("id_camarero", "0"),
                                               "proforma": "1" if table["proforma"] else "0"}}
                return {"funcion": "mesa", "mesa_numero": str(table["number"]), "mesa_subtipo": str(table["subtype"]),
                        "mesas_estado": state, "mesas_data": legacy.get("articulos", []), "mesas_pagos": legacy.get("fdp", [])}
            table["legacy"] = body
            table["proforma"] = funcion == "ventacuenta"
            table["status"] = "proforma" if table["proforma"] else "open"
            if table["proforma"]:
                lines = [{"name": l.get("nombre_ex", ""), "quantity": num(l.get("cantidad"), 1), "unit_price": num(l.get("precio"))}
                         for l in body.get("articulos", [])]
                text = "$centrar$$letrag$CUENTA MESA %s$enter$$izquierda$$letrap$" % table["number"]
                text += "".join("%g x %s  %s$enter$" % (l["quantity"], l["name"], money(l["quantity"] * l["unit_price"])) for l in lines)
                return {"funcion": "imprimir", "imprimir": b64(text + "TOTAL: %s$enter$$cortar$" % money(num(body.get("total"))))}
            return {"funcion": "ventadatos", "error": "ok"}

    def show_tables(self, device):
        prefix = "%s:" % (device["world"]["id"] if device else 0)
        tables = [{"table_number": t["number"], "status": t["status"], "diners": t["diners"], "proforma": t["proforma"]}
                  for key, t in self.tables.items() if key.startswith(prefix) and t["status"] != "closed"]
        return {"schema": V5_FUNCTION, "function_name": "show_tables", "function_number": "200360", "tables": tables,
                "funcion": "200360", "data": [{"mesa": str(t["table_number"]), "status": "2" if t["proforma"] else "1",
                                                "pax": t["diners"]} for t in tables]}

    # ---- TPV functions ------------------------------------------------------------------
    def tpv_function(self, body, device):
        if body.get("schema") == V5_FUNCTION:
            action = body.get("action", "")
            if action == "search_suppliers":
                query = body.get("query", "").lower()
                return {"ok": True, "suppliers": [s for s in self.seed.get("suppliers", []) if query in s["name"].lower()]}
            if action == "search_customers":
                return {"ok": True, "response_type": "customer_search_results", "customers": self.find_customers(body.get("query", ""))}
            if action == "create":
                return self.cash_movement(body, device, True)
            return {"ok": False, "message": "Acción no disponible: %s" % action}
        if body.get("functionName") in ("getVeriFactuDocumentExist", "cancelVeriFactuDocument"):
            return self.annulment_call(body, device)
        number = str(body.get("numero", body.get("function_number", "")))
        if number in ("800300", "800310", "800320", "800330"):
            return self.reprint(number, body.get("valor1", ""), device)
        if number in TABLE_FUNCTIONS:
            return self.table_function(number, body, device)
        if number == "200360":
            return self.show_tables(device)
        if number in ("100100", "100103", "100200"):
            return self.report("Z" if number == "100200" else "X", device, body.get("valor1", "") if number == "100200" else "")
        if number == "100210":
            return self.reprint_z(body.get("valor1", ""))
        if number == "400000":
            return self.open_drawer(number, device)
        if number in CASH_SIGN:
            return self.cash_movement({"function_number": number, "amount": body.get("valor1", "0"),
                                       "description": body.get("valor2", ""), "operation_uuid": uuid.uuid4().hex}, device, False)
        return {"funcion": "error", "texto_titulo": "Función", "texto": "Función %s no disponible en el servidor." % number}

    def cash_movement(self, body, device, v5):
        with self.lock:
            same = next((m for m in self.movements if body.get("operation_uuid") and m["operation_uuid"] == body["operation_uuid"]), None)
            movement = same or {"id": len(self.movements) + 1, "operation_uuid": body.get("operation_uuid", ""),
                                "function_number": str(body.get("function_number", "")), "amount": num(body.get("amount")),
                                "description": body.get("description", ""), "supplier_name": body.get("supplier_name", ""),
                                "agent_name": body.get("agent_name", ""), "document_date": now(),
                                "idtpv": device["idtpv"] if device else "", "z": len([r for r in self.reports if r["kind"] == "Z"]) + 1}
            if same is None:
                self.movements.append(movement)
        if v5:
            return {"schema": V5_FUNCTION, "ok": True, "response_type": "cash_movement_saved", "created": same is None,
                    "function_number": movement["function_number"], "movement": movement}
        return {"funcion": "imprimir", "print_direct": True,
                "imprimir": b64("$letrag$MOVIMIENTO DE CAJA$enter$$letrap$Importe: %s$enter$%s$enter$$cortar$"
                                % (money(movement["amount"]), movement["description"]))}

    def report(self, kind, device, counted=""):
        with self.lock:
            period = len([r for r in self.reports if r["kind"] == "Z"]) + 1
            sales = [s for s in self.sales if s["z"] == period]
            moves = [m for m in self.movements if m["z"] == period]
            by_payment = {}
            for sale in sales:
                for payment in sale["payments"]:
                    by_payment[payment["name"]] = by_payment.get(payment["name"], 0) + payment["amount"]
            total = sum(s["total"] for s in sales)
            report = {"kind": kind, "period": period, "date": now(), "sales": len(sales), "total": total}
            self.reports.append(report)
        text = "$centrar$$letrag$INFORME %s%s$enter$$izquierda$$letrap$Fecha: %s$enter$" % (kind, " %d" % period if kind == "Z" else "", now())
        text += "Ventas: %d$enter$Total: %s$enter$" % (len(sales), money(total))
        text += "".join("%s: %s$enter$" % (name, money(amount)) for name, amount in by_payment.items())
        net = sum(CASH_SIGN.get(m["function_number"], 1) * m["amount"] for m in moves)
        text += "Movimientos de caja: %d (%s)$enter$" % (len(moves), money(net))
        if str(counted).strip():
            cash_names = [row["nombre"].lower() for table in self.seed["catalog"] if table["tabla"] == "formas_de_pago"
                          for row in table["datos"] if str(row.get("efectivo")) in ("1", "True", "true")]
            cash = net + sum(p["amount"] for s in sales for p in s["payments"] if p["name"].lower() in cash_names)
            text += "Efectivo esperado: %s$enter$Contado: %s$enter$Descuadre: %s$enter$" % (money(cash), money(num(counted)), money(num(counted) - cash))
        text += "$cortar$"
        report["text"] = text
        return {"funcion": "imprimir", "imprimir": b64(text), "print_direct": True}

    def reprint_z(self, number):
        with self.lock:
            report = next((r for r in self.reports if r["kind"] == "Z" and str(r["period"]) == str(number).strip()), None)
        if report is None:
            return {"funcion": "error", "texto_titulo": "Cierre Z", "texto": "No existe el cierre Z número %s." % number}
        return {"funcion": "imprimir", "print_direct": True,
                "imprimir": b64("$centrar$$letrap$COPIA DEL CIERRE Z %d$enter$" % report["period"] + report["text"])}

    def open_drawer(self, number, device):
        with self.lock:
            self.drawer_openings.append({"function_number": number, "idtpv": device["idtpv"] if device else "", "date": now()})
        return {"funcion": "imprimir", "print_direct": True, "imprimir": b64("$cajon$")}

    # ---- documents by mail, chip cards, coupons, NFC activation ----------------------------
    def mail_document(self, body, device):
        guid = str(body.get("ticketguid") or body.get("u") or "").strip()
        with self.lock:
            sale = next((s for s in self.sales if s["sale_uuid"] == guid), None)
            doc = None if sale else next((d for d in self.documents if d.get("ticketguid") == guid), None)
            if sale is None and doc is None:
                return {"status": "error", "message": "Documento %s no encontrado" % guid}
            name = sale["document_name"] if sale else doc["document_number_txt"]
            customer = None if sale else next((c for c in self.customers if c["customerName"] == doc.get("customer_name")), None)
            last = next((m for m in reversed(self.mails) if m["ticketguid"] == guid), None)
            data = {"ticketguid": guid, "document_name": name,
                    "customer_email": customer.get("customerEmail", "") if customer else "",
                    "mail": {"to": last["to"] if last else "", "sent": False}}
            if str(body.get("send_mail", "")) != "1":
                return {"status": "ok", "data": data}
            address = str(body.get("email", "")).strip()
            if "@" not in address or "." not in address.split("@")[-1] or " " in address:
                data["mail"]["to"] = address
                return {"status": "error", "message": "Dirección de correo no válida: %s" % address, "data": data}
            text = self.ticket(sale, device) if sale else "Documento %s$enter$Total: %s$enter$" % (name, money(num(doc.get("total"))))
            plain = re.sub(r"\$[a-z0-9_]+\$", "", text.replace("$enter$", "\n"))
            self.mails.append({"id": len(self.mails) + 1, "to": address, "ticketguid": guid, "document_name": name,
                               "subject": "Documento %s" % name, "body": plain, "date": now(),
                               "idtpv": device["idtpv"] if device else ""})
            data["mail"] = {"to": address, "sent": True}
            return {"status": "ok", "data": data}

    def chip_payment(self, body, device):
        number = str(body.get("tarjeta", "")).strip()
        amount = round(num(body.get("importe")), 2)
        with self.lock:
            card = next((c for c in self.chip_cards if str(c["card"]) == number
                         and c.get("world_id") in (None, device["world"]["id"])), None)
            if card is None:
                return {"funcion": "pagotchip", "error": "Tarjeta %s no encontrada" % number}
            if amount <= 0:
                return {"funcion": "pagotchip", "error": "Importe no válido: %s" % money(amount)}
            if card["balance"] < amount:
                return {"funcion": "pagotchip", "error": "Saldo insuficiente en la tarjeta %s: %s" % (number, money(card["balance"]))}
            card["balance"] = round(card["balance"] - amount, 2)
            self.chip_payments.append({"card": number, "amount": amount, "balance": card["balance"],
                                       "idtpv": device["idtpv"], "date": now()})
            return {"funcion": "pagotchip", "error": "ok", "tarjeta": number, "importe": money(amount), "saldo": money(card["balance"])}

    def internal_money_payment(self, body, device):
        # The request names only the code: the whole balance of the code pays, once.
        code = str(body.get("cupondinero", "")).strip()
        with self.lock:
            money_code = next((c for c in self.internal_money if str(c["code"]) == code
                               and c.get("world_id") in (None, device["world"]["id"])), None)
            if money_code is None:
                return {"funcion": "pagodinerointerno", "error": "Código %s no encontrado" % code}
            amount = money_code["balance"]
            money_code["balance"] = 0.0
            if amount:
                self.internal_money_payments.append({"code": code, "amount": amount, "idtpv": device["idtpv"], "date": now()})
            return {"funcion": "pagodinerointerno", "error": "ok", "importe": "%.2f" % amount, "cupondinero": code,
                    "texto": "" if amount else "El código %s no tiene saldo" % code}

    def coupon_data(self, body, device):
        code = str(body.get("qr", "")).strip()
        with self.lock:
            coupon = next((c for c in self.coupons if str(c["code"]).lower() == code.lower()
                           and c.get("world_id") in (None, device["world"]["id"])), None)
            if coupon is None:
                return {"funcion": "coupon_data", "status": "error", "message": "Cupón %s no encontrado" % code, "customers": []}
            usable = bool(coupon.get("active")) and coupon.get("uses", 0) < coupon.get("max_uses", float("inf"))
            if usable:
                coupon["uses"] = coupon.get("uses", 0) + 1
            return {"funcion": "coupon_data", "status": "ok", "customers": [],
                    "data": {"code": coupon["code"], "description": coupon.get("description", ""),
                             "direct_discount": usable, "global_discount": coupon.get("global_discount", 0)}}

    def nfc_activation(self, body, device):
        email = str(body.get("nfc_email", "")).strip()
        phone = "".join(ch for ch in str(body.get("nfc_phone", "")) if ch.isdigit())
        if device is None:
            reason = "Terminal no enlazado"
        elif "@" not in email or "." not in email.split("@")[-1]:
            reason = "Correo no válido"
        elif len(phone) < 9:
            reason = "Teléfono no válido"
        else:
            reason = ""
        with self.lock:
            self.nfc_activations.append({"idtpv": device["idtpv"] if device else "", "email": email, "phone": phone,
                                         "activate": reason == "", "reason": reason, "date": now()})
        return {"funcion": "nfc_config", "activate": reason == "", "message": reason or "Pago NFC activado"}

    # ---- customers and documents --------------------------------------------------------
    def find_customers(self, text):
        text = (text or "").lower()
        return [c for c in self.customers if text in c["customerName"].lower() or text in c["customerNifCif"].lower()]

    def save_customer(self, body):
        with self.lock:
            fields = {k: v for k, v in body.items() if k.startswith("customer") or k == "veriFactuValid"}
            current = next((c for c in self.customers if c["customerId"] == int(num(body.get("customerId")))), None)
            if current is None and any(c["customerNifCif"] == fields.get("customerNifCif") for c in self.customers):
                return {"exist": True, "customers": []}
            if current is None:
                current = {"customerId": max([c["customerId"] for c in self.customers] + [0]) + 1,
                           "customerUuid": str(uuid.uuid4())}
                self.customers.append(current)
            fields.pop("customerId", None)
            current.update(fields)
            current["customerUuid"] = current.get("customerUuid") or str(uuid.uuid4())
            return {"exist": False, "customers": [current]}

    def document_call(self, path, body):
        with self.lock:
            doc = next((d for d in self.documents if d["document_id"] == int(num(body.get("document", body).get("document_id")))), None)
            if path.endswith("/get_documents"):
                status = body.get("status_open", "open")
                rows = [{k: d[k] for k in ("document_id", "ticketguid", "type_id", "document_number_txt", "document_date",
                                          "customer_name", "status_open", "total")} for d in self.documents
                        if str(d["type_id"]) == str(body.get("type_id")) and (status == "all" or d["status_open"])]
                return {"status": "ok", "data": rows}
            if path.endswith("/create_document") or (path.endswith("/duplicate_document") and doc):
                source = doc or {"lines": [], "customer_name": body.get("document", {}).get("header", {}).get("customer", {}).get("name", "")}
                type_id = str(body.get("target_type_id") or body.get("type_id", "30"))
                doc = dict(source, document_id=len(self.documents) + 1, ticketguid=str(uuid.uuid4()), type_id=type_id,
                           status_open=True, document_date=now(), total=source.get("total", 0),
                           document_number_txt="%s-%04d" % (type_id, len(self.documents) + 1))
                self.documents.append(doc)
            elif doc is None:
                return {"status": "error", "message": "Documento no encontrado"}
            elif path.endswith("/delete_document"):
                self.documents.remove(doc)
                return {"status": "ok", "deleted": True, "document_id": doc["document_id"]}
            elif path.endswith("/save_document"):
                sent = body["document"]
                doc["lines"] = [dict(l, document_item_id=i + 1) for i, l in enumerate(sent.get("lines", []))]
                doc["status_open"] = not sent.get("close_document")
                doc["total"] = sum(num(l.get("quantity"), 1) * num(l.get("unit_price")) for l in doc["lines"])
            return {"status": "ok", "data": doc}

    def improuter_config(self, body):
        config = dict(self.seed.get("improuter", {}))
        # A printer with port 0 is the kitchen printer stand-in of this run (--kitchen-port).
        config["printers"] = [dict(p, ip="127.0.0.1", port=self.kitchen_port) if not p.get("port") else p
                              for p in config.get("printers", []) if p.get("port") or self.kitchen_port]
        changed = str(body.get("last_revision", "")) != str(self.improuter_revision) or bool(body.get("force"))
        config.update({"ok": True, "schema": "virtuapos.improuter_config.v5", "changed": changed,
                       "revision": self.improuter_revision, "configuration_issues": []})
        return config


    # ---- reprint and annulment, proforma, table functions, table layouts and cable push ---------
    def note_app_document(self, sale, body):
        """Keeps the name the app gave the document (W101T1S2026-1-1, W101T1ALB2026-1) and its kind."""
        document = body.get("document") or {}
        name = document.get("document_name") or body.get("veriFactuDocumentName") or ""
        sale["app_document_name"] = name
        sale["document_kind"] = document.get("document_kind") or ("delivery_note" if "ALB" in name.upper() else "ticket")
        sale["iso_date"] = document.get("verifactu_iso_date") or body.get("veriFactuIsoDate") or sale["date"]
        sale["total_quote"] = num(document.get("verifactu_total_quote", body.get("veriFactuTotalQuote", 0)))
        for key, legacy in (("verifactu_nif", "veriFactuNif"), ("verifactu_hash", "veriFactuHash"), ("verifactu_last_hash", "veriFactuLastHash")):
            if key in document or legacy in body:
                sale[key] = document.get(key, body.get(legacy))

    def find_sale(self, name):
        return next((s for s in reversed(self.sales) if name and name in (s.get("app_document_name"), s["document_name"])), None)

    def reprint(self, number, name, device):
        kind = "delivery_note" if number in ("800320", "800330") else "ticket"
        with self.lock:
            if number in ("800300", "800320"):
                own = [s for s in self.sales if device and s["idtpv"] == device["idtpv"] and s.get("document_kind", "ticket") == kind]
                sale = own[-1] if own else None
            else:
                sale = self.find_sale(str(name).strip())
            if sale is None:
                what = "albarán" if kind == "delivery_note" else "ticket"
                return {"funcion": "error", "texto_titulo": "Reimprimir", "texto": "No hay ningún %s %s que reimprimir." % (what, name)}
            sale["reprints"] = sale.get("reprints", 0) + 1
        copy = dict(sale, document_name=sale.get("app_document_name") or sale["document_name"])
        return {"funcion": "imprimir", "imprimir": b64("$centrar$$letrag$COPIA$enter$" + self.ticket(copy, device)), "print_direct": "1"}

    @staticmethod
    def is_card(payment_name):
        name = payment_name.lower()
        return "tarjeta" in name or "card" in name or "dat" in name and "fono" in name

    def annulment_call(self, body, device):
        name = str(body.get("documentName", "")).strip()
        with self.lock:
            sale = self.find_sale(name)
            if sale is None or sale.get("annuls"):
                return {"error": True, "description": "El documento %s no existe en el servidor." % name}
            if sale.get("annulled_by"):
                return {"error": True, "description": "El documento %s ya está anulado por %s." % (name, sale["annulled_by"])}
            if body.get("functionName") == "getVeriFactuDocumentExist":
                card = sum(p["amount"] for p in sale["payments"] if self.is_card(p["name"]))
                return {"error": False, "documentName": sale.get("app_document_name") or sale["document_name"],
                        "originVeriFactuTotal": money(sale["total"]), "originVeriFactuIsoDate": sale.get("iso_date", sale["date"]),
                        "veriFactuTotal": "%.2f" % -sale["total"], "veriFactuTotalQuote": "%.2f" % (-sale.get("total_quote", 0) or 0.0),
                        "need_payment": round(card, 2), "fdp": sale["payments"]}
            negative = {"sale_uuid": body.get("uniqueID") or uuid.uuid4().hex, "document_id": len(self.sales) + 1,
                        "world_id": sale["world_id"], "idtpv": device["idtpv"] if device else "", "date": now(),
                        "lines": [dict(l, quantity=-l["quantity"]) for l in sale["lines"]],
                        "payments": [dict(p, amount=-p["amount"]) for p in sale["payments"]], "total": -sale["total"],
                        "table": sale["table"], "z": len([r for r in self.reports if r["kind"] == "Z"]) + 1, "annuls": name,
                        "app_document_name": body.get("veriFactuDocumentName", ""), "document_kind": sale.get("document_kind", "ticket"),
                        "iso_date": body.get("veriFactuIsoDate", now()), "total_quote": num(body.get("veriFactuTotalQuote"))}
            negative["document_name"] = "T%s-%06d" % (negative["idtpv"] or "0", negative["document_id"])
            negative["refund"] = {"amount": sale["total"], "payments": [dict(p) for p in sale["payments"]],
                                  "card_authorisation": body.get("JsonPaymentTarjetaAut", "")}
            sale["annulled_by"] = negative["app_document_name"] or negative["document_name"]
            self.sales.append(negative)
            if device and negative["document_kind"] == "ticket":
                device["document_number"] += 1
                device["last_hash"] = body.get("veriFactuHash", device["last_hash"])
        shown = dict(negative, document_name=negative["app_document_name"] or negative["document_name"])
        text = "$centrar$$letrag$ANULACION$enter$$letrap$de %s$enter$" % name
        return {"funcion": "imprimir", "uniqueID": negative["sale_uuid"], "document_name": shown["document_name"],
                "imprimir": b64(text + self.ticket(shown, device)), "print_direct": "1"}

    def proforma_reply(self, table):
        reply = self.v5_table_reply(table)
        lines = [l for l in table["lines"].values() if not l.get("deleted")]
        total = sum(num(l.get("quantity"), 1) * num(l.get("unit_price")) for l in lines)
        text = "$centrar$$letrag$CUENTA MESA %s$enter$$izquierda$$letrap$Fecha: %s$enter$" % (table["number"], now())
        text += "Comensales: %s$enter$" % table["diners"] if table["diners"] else ""
        text += "".join("%g x %s  %s$enter$" % (num(l.get("quantity"), 1), l.get("name", ""),
                                                 money(num(l.get("quantity"), 1) * num(l.get("unit_price")))) for l in lines)
        reply["imprimir"] = b64(text + "$letrag$TOTAL: %s$enter$$letrap$$enter$$cortar$" % money(total))
        return reply

    @staticmethod
    def revision_conflict(table, body):
        """A snapshot names the revision it replaces; an open table of another revision refuses it."""
        return "expected_revision" in body and table["status"] != "closed" and int(num(body["expected_revision"])) != table["revision"]

    def move_table(self, device, source, destination, body):
        target = self.table(device, destination.get("number", 0), destination.get("subtype", 0))
        target["lines"].update(source["lines"])
        target["payments"] = target["payments"] + source["payments"]
        target.update(status="open", diners=target["diners"] or source["diners"], waiter_id=source["waiter_id"])
        target["revision"] += 1
        source.update(status="closed", lines={}, payments=[], proforma=False, legacy=None)
        source["revision"] += 1
        source["moved_to"] = target["number"]
        self.table_changed(device, target, {})
        self.table_changed(device, source, {})
        return self.v5_table_reply(source)

    def table_function(self, number, body, device):
        value = str(body.get("valor1", "")).strip()
        with self.lock:
            if number == "200340":
                table = self.table(device, value or 0, 0)
                if table["status"] == "closed" and not table["lines"] and not table["legacy"]:
                    return {"funcion": "error", "texto_titulo": "Anular mesa", "texto": "La mesa %s no está abierta." % value}
                self.note_annulled_table(device, table)
                table.update(status="closed", lines={}, payments=[], proforma=False, legacy=None)
                table["revision"] += 1
                self.table_changed(device, table, {})
                return {"funcion": "ventadatos", "error": "ok", "mesa_numero": str(table["number"])}
            shown = self.show_tables(device)["data"]
            if number == "200365":
                return {"funcion": "200365", "data": [{"mesa": t["mesa"], "comensales": t["pax"], "estado": t["status"]} for t in shown]}
            layout = self.layout_for(device["world"]) if device else None
            numbers = [t["table_number"] for t in (layout or {}).get("tables", []) if str(t["lounge_id"]) == value]
            return {"funcion": "SALON", "id_salon": value,
                    "data": [t for t in shown if not numbers or int(t["mesa"]) in numbers]}

    def note_annulled_table(self, device, table):
        self.annulled_tables.append({"number": table["number"], "subtype": table["subtype"], "date": now(),
                                     "idtpv": device["idtpv"] if device else "",
                                     "lines": list(table["lines"].values()) or (table["legacy"] or {}).get("articulos", [])})

    def layout_for(self, world):
        return self.seed.get("table_layouts", {}).get(str(world["id"]))

    def tpvgroup_id(self, world):
        layout = self.layout_for(world)
        return layout["tpvgroup_id"] if layout else 0

    def group_info(self, world):
        """The group's modules and its cable (channel and websocket URL) for the link and ping replies."""
        layout = self.layout_for(world)
        if not layout:
            return {}
        return {"modules": layout["modules"], "cable_channel": "world-%s" % world["id"], "cable_web_socket_url": self.cable_url}

    def layout_download(self, body, device):
        world = device["world"]
        layout = self.layout_for(world) or {"revision": 0, "modules": {}}
        group = self.tpvgroup_id(world)
        changed = int(num(body.get("last_layout_revision"), 0)) != layout["revision"]
        reply = {"ok": True, "schema": "virtuapos.table_layout.v5", "world_id": world["id"],
                 "tpv": {"tpvgroup_id": group, "pos_id": device["idtpv"]}, "tpvgroup": {"id": group},
                 "changed_since": changed, "revision": layout["revision"], "server_tms": int(time.time() * 1000),
                 "modules": layout["modules"]}
        for key in ("flors", "lounges", "tables", "styles"):
            reply[key] = [dict(row, tpvgroup_id=group) if key != "styles" else dict(row) for row in layout.get(key, [])] if changed else []
        return reply

    def table_changed(self, device, table, body):
        """Pushes need_sync_table to the terminals of the device's group over the cable."""
        group = self.tpvgroup_id(device["world"]) if device else 0
        if group <= 0 or self.cable is None:
            return
        # Sent just after the reply, as a server's broadcast job would: the writer learns its own
        # payload_uuid from the reply before the push comes back to it.
        threading.Timer(0.5, self.cable.broadcast, args=(
                             "world-%s:cloud_tables:%d" % (device["world"]["id"], group),
                             {"action": "need_sync_table", "table_number": table["number"], "table_subtype": table["subtype"],
                              "table_revision": table["revision"], "tpvgroup_id": group, "source_idtpv": device["idtpv"],
                              "payload_uuid": body.get("payload_uuid") or uuid.uuid4().hex})).start()


    # ---- repairs (type 31: RepairApi's process_tpv actions) ------------------------------------
    @staticmethod
    def decimal(value):
        return "%.2f" % (round(value, 2) or 0.0)

    def repair_totals(self, doc):
        active = sum(num(l.get("quantity"), 1) * num(l.get("unit_price")) for l in doc["lines"] if l["status"] != "canceled")
        paid = sum(p["amount"] for p in doc["payments"])
        return {"active_total": self.decimal(active), "paid_net": self.decimal(paid),
                "pending_collection": self.decimal(max(0.0, active - paid)), "refund_due": self.decimal(max(0.0, paid - active))}

    def repair_view(self, doc):
        totals = self.repair_totals(doc)
        balanced = totals["pending_collection"] == "0.00" and totals["refund_due"] == "0.00"
        lines = doc["lines"]
        finished = bool(lines) and all(l["status"] in ("done", "canceled") for l in lines)
        delivered = all(l["repair_delivered_at"] for l in lines if l["status"] != "canceled")
        is_open = doc["status_open"]
        capabilities = {"can_edit": is_open, "can_cancel": is_open, "can_deliver": is_open, "can_reopen_garment": is_open,
                        "can_close": is_open and balanced and finished and delivered,
                        "can_deliver_and_close": is_open and balanced and finished,
                        "can_finish_deliver_and_close": is_open and balanced and bool(lines),
                        "can_record_payment": is_open and totals["pending_collection"] != "0.00",
                        "can_reprint": True, "can_reprint_receipt": True, "can_reprint_garment": True}
        view = dict(doc, totals=totals, capabilities=capabilities, revision=doc["revision"],
                    payment_methods=[{"id": 1, "name": "Efectivo", "paymenttype_id": 1}, {"id": 2, "name": "Tarjeta", "paymenttype_id": 2}],
                    payment_capabilities={"native_card_result": False}, fiscal_documents=[])
        return view

    def repair_preparation(self, doc):
        states = [l["status"] for l in doc["lines"] if l["status"] != "canceled"]
        if not states:
            return "empty"
        if all(s == "done" for s in states):
            return "done"
        if all(s == "pending" for s in states):
            return "pending"
        return "partially_done" if "done" in states else "in_progress"

    def repair_line(self, doc, line):
        garments = {l["garment_uuid"]: l["repair_garment_number"] for l in doc["lines"]}
        garment = line.get("garment_uuid") or line.get("repair_garment_uuid") or uuid.uuid4().hex
        number = garments.get(garment, max(list(garments.values()) + [0]) + 1)
        return dict(line, line_uuid=line.get("line_uuid") or line.get("ticketguid") or uuid.uuid4().hex, garment_uuid=garment,
                    repair_garment_number=number, garment_number=number, garment_primary=garment not in garments,
                    status=line.get("status", "pending"), repair_delivered_at=None, repair_location=line.get("repair_location"))

    def repair_print_jobs(self, doc, kinds, garment_uuid=None):
        jobs = []
        customer = doc["header"].get("customer") or {}
        for kind in kinds:
            if kind == "garment":
                numbers = sorted({l["repair_garment_number"] for l in doc["lines"] if not garment_uuid or l["garment_uuid"] == garment_uuid})
                for number in numbers:
                    text = "$centrar$$letrag$%s$enter$PRENDA %d$enter$$letrap$%s$enter$Prevista: %s$enter$$cortar$" % (
                        doc["reference"], number, customer.get("name", ""), doc["header"].get("repair_due_on", ""))
                    jobs.append({"kind": "garment", "copies": 1, "printer_key": "android_configured", "dollar_text": text})
                continue
            text = "$centrar$$letrag$COMPOSTURA %s$enter$$izquierda$$letrap$Cliente: %s$enter$Prevista: %s %s$enter$%s$enter$" % (
                doc["reference"], customer.get("name", ""), doc["header"].get("repair_due_on", ""),
                doc["header"].get("repair_due_time") or "", doc["header"].get("description", ""))
            for line in doc["lines"]:
                text += "Prenda %d: %g x %s  %s  %s$enter$" % (line["repair_garment_number"], num(line.get("quantity"), 1), line.get("name", ""),
                                                            money(num(line.get("quantity"), 1) * num(line.get("unit_price"))), line["status"])
            totals = self.repair_totals(doc)
            text += "$letrag$TOTAL: %s$enter$$letrap$Pagado: %s$enter$Pendiente: %s$enter$$cortar$" % (
                totals["active_total"], totals["paid_net"], totals["pending_collection"])
            jobs.append({"kind": kind, "copies": 1, "printer_key": "android_configured", "ticketguid": doc["ticketguid"], "dollar_text": text})
        return jobs

    def repair_call(self, action, body, device):
        """Answers {status, data} from the repair documents it holds; a stale revision gets 409."""
        with self.lock:
            if action == "get_documents":
                wanted = body.get("status_open", "open")
                text = str(body.get("filter", "")).lower()
                rows = [d for d in self.repairs
                        if (wanted == "all" or wanted == ("canceled" if d["repair_canceled_at"] else "open" if d["status_open"] else "closed"))
                        and (not body.get("customer_id") or str((d["header"].get("customer") or {}).get("id")) == str(body["customer_id"]))
                        and (not text or text in d["reference"].lower() or text in str((d["header"].get("customer") or {}).get("name", "")).lower())]
                page, per_page = max(1, int(num(body.get("page"), 1))), max(1, int(num(body.get("per_page"), 25)))
                shown = rows[(page - 1) * per_page:page * per_page]
                due = (datetime.date.today() + datetime.timedelta(days=7)).isoformat()
                return 200, {"status": "ok", "data": {
                    "documents": [{"document_id": d["document_id"], "reference": d["reference"], "header": d["header"],
                                   "totals": {"active_total": self.repair_totals(d)["active_total"]}, "status_open": d["status_open"],
                                   "repair_canceled_at": d["repair_canceled_at"], "preparation": self.repair_preparation(d)} for d in shown],
                    "pagination": {"total": len(rows), "page": page, "per_page": per_page},
                    "reception_defaults": {"default_due_on": due}}}
            sent = body.get("document") or {}
            doc_id = int(num(body.get("document_id", sent.get("document_id")), 0))
            doc = next((d for d in self.repairs if d["document_id"] == doc_id), None)
            if action == "create_document":
                doc = next((d for d in self.repairs if d["ticketguid"] == sent.get("ticketguid")), None)
                if doc is None:
                    number = len(self.repairs) + 1
                    doc = {"document_id": 3100 + number, "type_id": 31, "revision": 1, "reference": "C-%04d" % number,
                           "document_number_txt": "C-%04d" % number, "ticketguid": sent.get("ticketguid") or str(uuid.uuid4()),
                           "status_open": True, "repair_canceled_at": None, "created_at": now(),
                           "idtpv": device["idtpv"] if device else "", "header": dict(sent.get("header") or {}), "lines": [], "payments": []}
                    doc["header"]["status_open"] = True
                    self.repairs.append(doc)
                    for line in sent.get("lines", []):
                        doc["lines"].append(self.repair_line(doc, line))
                return 200, self.repair_reply(doc, self.repair_print_jobs(doc, ["receipt", "garment"]) if sent.get("print_reception") else [])
            if doc is None:
                return 404, {"status": "error", "error": {"message": "La compostura %s no existe." % doc_id}}
            if action == "get_document":
                return 200, self.repair_reply(doc, [])
            expected = body.get("expected_revision", sent.get("expected_revision"))
            if expected is not None and int(num(expected, -1)) != doc["revision"]:
                return 409, {"status": "error", "error": {"message": "Revisión %s, el encargo va por la %s." % (expected, doc["revision"])}}
            if not doc["status_open"] and action != "repair_reprint":
                return 422, {"status": "error", "error": {"message": "La compostura %s ya no está abierta." % doc["reference"]}}
            jobs = []
            line = next((l for l in doc["lines"] if l["line_uuid"] == body.get("line_uuid")), None)
            garment = [l for l in doc["lines"] if l["garment_uuid"] == body.get("garment_uuid")]
            if action == "save_document":
                doc["header"].update(sent.get("header") or {})
                for patch in sent.get("lines", []):
                    current = next((l for l in doc["lines"] if l["line_uuid"] == patch.get("line_uuid")), None)
                    if current is None:
                        doc["lines"].append(self.repair_line(doc, patch))
                    else:
                        current.update({k: v for k, v in patch.items() if k != "line_uuid"})
                for cancelled in sent.get("cancel_line_uuids", []):
                    for current in doc["lines"]:
                        if current["line_uuid"] == (cancelled.get("line_uuid") if isinstance(cancelled, dict) else cancelled):
                            current["status"] = "canceled"
                if sent.get("print_reception"):
                    jobs = self.repair_print_jobs(doc, ["receipt", "garment"])
            elif action == "repair_set_work_status":
                targets = [l for l in doc["lines"] if l["status"] != "canceled"] if body.get("all_works") else [line] if line else []
                if not targets or body.get("status") not in ("pending", "in_progress", "done"):
                    return 422, {"status": "error", "error": {"message": "Trabajo o estado no válido."}}
                for target in targets:
                    target["status"] = body["status"]
                if body.get("deliver_and_close"):
                    self.repair_deliver(doc["lines"])
                    doc["status_open"] = False
            elif action == "repair_cancel_work" and line:
                line["status"] = "canceled"
            elif action == "repair_deliver_garment" and garment:
                self.repair_deliver(garment)
            elif action == "repair_reopen_garment" and garment:
                for target in garment:
                    target["repair_delivered_at"] = None
            elif action == "repair_cancel":
                doc.update(status_open=False, repair_canceled_at=now())
            elif action == "repair_close":
                totals = self.repair_totals(doc)
                if totals["pending_collection"] != "0.00" or totals["refund_due"] != "0.00":
                    return 422, {"status": "error", "error": {"message": "Queda saldo pendiente de cobro o devolución."}}
                if body.get("deliver_remaining"):
                    self.repair_deliver(doc["lines"])
                doc["status_open"] = False
            elif action == "repair_record_payment":
                payment = body.get("payment") or {}
                amount = num(payment.get("importe", payment.get("amount")))
                if amount <= 0:
                    return 422, {"status": "error", "error": {"message": "Importe de pago no válido."}}
                doc["payments"].append({"amount": amount, "name": payment.get("nombre", payment.get("name", "")), "date": now(),
                                        "payment": payment})
                jobs = self.repair_print_jobs(doc, ["ticket"])
            elif action == "repair_reprint":
                target = body.get("target", "receipt")
                jobs = self.repair_print_jobs(doc, [target], body.get("garment_uuid"))
                for job in jobs:
                    job["copies"] = max(1, int(num(body.get("copies"), 1)))
                return 200, self.repair_reply(doc, jobs)
            else:
                return 422, {"status": "error", "error": {"message": "Acción %s no válida para este encargo." % action}}
            doc["revision"] += 1
            doc["header"]["status_open"] = doc["status_open"]
            return 200, self.repair_reply(doc, jobs)

    @staticmethod
    def repair_deliver(lines):
        for line in lines:
            if line["status"] != "canceled" and not line["repair_delivered_at"]:
                line["repair_delivered_at"] = now()

    def repair_reply(self, doc, jobs):
        return {"status": "ok", "data": {"document": self.repair_view(doc), "print_jobs": jobs}}


class Handler(BaseHTTPRequestHandler):
    state = None
    protocol_version = "HTTP/1.1"

    def log_message(self, fmt, *args):
        sys.stderr.write("cloud_server: %s\n" % (fmt % args))

    def reply(self, payload, status=200, raw=None):
        data = (raw if raw is not None else json.dumps(payload, ensure_ascii=False)).encode("utf-8")
        self.send_response(status)
        self.send_header("Content-Type", "text/plain; charset=utf-8" if raw is not None else "application/json; charset=utf-8")
        self.send_header("Content-Length", str(len(data)))
        self.end_headers()
        self.wfile.write(data)

    def reply_bytes(self, data, content_type):
        self.send_response(200)
        self.send_header("Content-Type", content_type)
        self.send_header("Content-Length", str(len(data)))
        self.end_headers()
        self.wfile.write(data)

    def do_GET(self):
        path = urlparse(self.path).path.rstrip("/")
        state = self.state
        image = re.fullmatch(r"/images/[\w-]*?([0-9a-fA-F]{6})\.png", path)
        if image:
            return self.reply_bytes(solid_png(image.group(1)), "image/png")
        if path == "/cable" and self.headers.get("Upgrade", "").lower() == "websocket":
            return state.cable.serve(self)
        if path == "/stub/sales":
            return self.reply({"sales": state.sales})
        if path == "/stub/state":
            return self.reply({"devices": [dict({k: v for k, v in d.items() if k != "world"}, world_id=d["world"]["id"])
                                           for d in state.devices.values()],
                               "sales": state.sales, "tables": state.tables, "movements": state.movements,
                               "reports": state.reports, "customers": state.customers, "documents": state.documents,
                               "drawer_openings": state.drawer_openings, "mails": state.mails, "chip_cards": state.chip_cards,
                               "internal_money": state.internal_money, "internal_money_payments": state.internal_money_payments,
                               "chip_payments": state.chip_payments, "coupons": state.coupons, "nfc_activations": state.nfc_activations,
                               "annulled_tables": state.annulled_tables, "repairs": state.repairs,
                               "cable": {"subscriptions": state.cable.subscriptions(), "sent": state.cable.sent}})
        self.reply({"error": "not_found"}, 404)

    def do_POST(self):
        length = int(self.headers.get("Content-Length") or 0)
        raw = self.rfile.read(length).decode("utf-8", "replace") if length else ""
        path = urlparse(self.path).path.rstrip("/")
        if path.endswith("/tpvext/android"):
            form = parse_qs(raw)
            body = json.loads(form["data"][0]) if "data" in form else (json.loads(raw) if raw.strip() else {})
            return self.reply(None, raw=b64(json.dumps(self.local(body), ensure_ascii=False)))
        if path.endswith("/activate_nfc") and "data" in parse_qs(raw):
            body = json.loads(parse_qs(raw)["data"][0])
            reply = self.state.nfc_activation(body, self.state.device_for(self.headers, body))
            return self.reply(None, raw=b64(json.dumps(reply, ensure_ascii=False)))
        try:
            body = json.loads(raw) if raw.strip() else {}
        except ValueError:
            return self.reply({"error": "bad_json"}, 400)
        state = self.state
        name = path.rsplit("/", 1)[-1]
        if name == "server_get_demos":
            return self.reply({"data": [{"id": w["id"], "name": w["name"], "id_string": w["id_string"],
                                         "group_id_string": w["group_id_string"]} for w in state.worlds if w["demo"]]})
        if name == "server_link_device":
            return self.reply(state.link(body))
        device = state.device_for(self.headers, body)
        if name == "activate_nfc":
            return self.reply(state.nfc_activation(body, device))
        if device is None:
            return self.reply({"error": "unauthorized"}, 401)
        if name == "server_sincronize_tpv":
            batch = state.catalogue_batch(int(num(body.get("lineas_enviadas"))), device, "utf-8",
                                          "http://" + self.headers.get("Host", "127.0.0.1"))
            return self.reply(None, raw=b64(json.dumps(batch, ensure_ascii=False)))
        if name == "server_sincronize_tpv_functions":
            return self.reply(None, raw=b64(json.dumps(state.function_template(device), ensure_ascii=False)))
        if name == "server_ping":
            return self.reply(dict(state.device_info(device), funcion="ping"))
        if name == "server_sincronize_verifactu":
            if not device["world"]["verifactu"]:
                return self.reply({"error": "ERROR", "status": "VERIFACTU_NOTACTIVE"})
            if body.get("veriFactuNif") not in (None, "", device["world"]["nif"]):
                return self.reply({"error": "ERROR", "status": "NIF_ERROR"})
            return self.reply(dict(state.device_info(device), veriFactuSerial=device["serial"],
                                   veriFactuDocumentNumber=str(device["document_number"] + 1), veriFactuLastHash=device["last_hash"]))
        if name in ("send_sell_data", "close") and (name == "send_sell_data" or "/sales/" in path):
            return self.reply(state.close_sale(body, device))
        if name == "check_sell_status":
            return self.reply(state.sale_status(body))
        if "/cloud_tables/" in path:
            return self.reply(state.v5_table_call(path, body, device))
        if name in ("get_sell_data", "set_sell_data"):
            return self.reply(state.legacy_table_call(body, device))
        if name == "process_function":
            return self.reply(state.tpv_function(body, device))
        if name == "get_customers" and body.get("funcion") == "pagotchip":
            return self.reply(state.chip_payment(body, device))
        if name == "get_customers" and body.get("funcion") == "pagodinerointerno":
            return self.reply(state.internal_money_payment(body, device))
        if name == "get_customers":
            return self.reply({"funcion": "get_customers", "customers": state.find_customers(body.get("txt_buscar", ""))})
        if name == "set_customer":
            return self.reply(dict(state.save_customer(body), funcion="set_customer"))
        if name == "validate_nif":
            valid = spanish_nif_valid(body.get("nif", ""))
            return self.reply({"error": "ok" if valid else "ERROR", "valid": valid, "name": body.get("name", ""),
                               "description": "" if valid else "NIF no identificado: %s" % body.get("nif", "")})
        if "/cloudtpv/v4/process_tpv/" in path and str(body.get("type_id")) == "31":
            status, answer = state.repair_call(name, body, device)
            return self.reply(answer, status)
        if "/cloudtpv/v4/process_tpv/" in path:
            return self.reply(state.document_call(path, body))
        if path.endswith("/improuter/config"):
            return self.reply(state.improuter_config(body))
        if path.endswith("/uids/document"):
            return self.reply(state.mail_document(body, device))
        if name == "get_coupon_data":
            return self.reply(state.coupon_data(body, device))
        if path.endswith("/table_layouts/download"):
            return self.reply(state.layout_download(body, device))
        self.reply({"error": "not_found", "path": path}, 404)

    def local(self, body):
        """The local TPV protocol: one path, the job told apart by funcion/funcion2."""
        state = self.state
        funcion = body.get("funcion", "")
        if funcion == "enlazar":
            world = next(w for w in state.worlds if not w["demo"])
            return state.link({"mail": world["mail"], "password": world["password"]})
        device = state.device_for(self.headers, body)
        if device is None:
            return {"funcion": "error", "texto_titulo": "TPV", "texto": "Terminal no enlazado."}
        if funcion == "sincro":
            return state.catalogue_batch(int(num(body.get("lineas_enviadas"))), device, "iso-8859-1")
        if funcion == "ping":
            return dict(state.device_info(device), funcion="ping")
        if funcion in ("mesa", "ventadatos", "ventacuenta"):
            return state.legacy_table_call(body, device)
        if funcion == "venta":
            return state.close_sale(body, device)
        if funcion == "funcion":
            return state.tpv_function(body, device)
        if funcion == "get_customers":
            return {"funcion": "get_customers", "customers": state.find_customers(body.get("txt_buscar", ""))}
        if funcion == "set_customer":
            return dict(state.save_customer(body), funcion="set_customer")
        return {"funcion": "error", "texto_titulo": "TPV", "texto": "Función %s no disponible." % funcion}


def spanish_nif_valid(nif):
    """The check letter or digit of a Spanish DNI, NIE or CIF (the census check is not made)."""
    nif = str(nif).strip().upper()
    letters = "TRWAGMYFPDXBNJZSQVHLCKE"
    dni = ("XYZ".index(nif[0]) if nif[:1] and nif[0] in "XYZ" else "") if nif else ""
    digits = str(dni) + nif[1:-1] if dni != "" else nif[:-1]
    if len(nif) == 9 and digits.isdigit() and len(digits) == 8:
        return letters[int(digits) % 23] == nif[-1]
    if len(nif) == 9 and nif[0] in "ABCDEFGHJNPQRSUVW" and nif[1:8].isdigit():
        total = sum(int(d) for d in nif[2:8:2]) + sum(sum(divmod(int(d) * 2, 10)) for d in nif[1:8:2])
        control = (10 - total % 10) % 10
        return nif[-1] in (str(control), "JABCDEFGHI"[control])
    return False


def solid_png(colour, size=64):
    """A plain PNG of one colour (rrggbb), size x size pixels."""
    def chunk(kind, data):
        return struct.pack(">I", len(data)) + kind + data + struct.pack(">I", zlib.crc32(kind + data) & 0xFFFFFFFF)
    pixels = (b"\x00" + bytes.fromhex(colour) * size) * size
    return (b"\x89PNG\r\n\x1a\n" + chunk(b"IHDR", struct.pack(">IIBBBBB", size, size, 8, 2, 0, 0, 0))
            + chunk(b"IDAT", zlib.compress(pixels)) + chunk(b"IEND", b""))


def main():
    parser = argparse.ArgumentParser(description=__doc__.split("\n")[0])
    parser.add_argument("--port", type=int, default=0)
    parser.add_argument("--seed", default=os.path.join(os.path.dirname(os.path.abspath(__file__)), "seed_catalog.json"))
    parser.add_argument("--kitchen-port", type=int, default=0, help="port of the kitchen printer stand-in (ImpRouter)")
    args = parser.parse_args()
    with open(args.seed, encoding="utf-8") as seed:
        Handler.state = State(json.load(seed))
    Handler.state.kitchen_port = args.kitchen_port
    server = ThreadingHTTPServer(("127.0.0.1", args.port), Handler)
    server.daemon_threads = True
    Handler.state.cable_url = "ws://127.0.0.1:%d/cable" % server.server_address[1]
    print("LISTENING %d" % server.server_address[1], flush=True)
    try:
        server.serve_forever()
    except KeyboardInterrupt:
        pass


if __name__ == "__main__":
    main()
