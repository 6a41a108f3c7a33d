"""Cable (websocket) of the stand-in cloud server (stubs/cloud_server.py), a stub: the ActionCable
push that the app's table sync (CloudTableSyncCableClient) subscribes to. Python 3 standard library
only; the websocket handshake and frames (RFC 6455) are written here.

cloud_server.py hands over each GET /cable with "Upgrade: websocket". The hub answers the handshake
(subprotocol actioncable-v1-json), sends {"type":"welcome"}, confirms each
{"command":"subscribe","identifier":"{...channel_id...}"} with {"type":"confirm_subscription"},
pings every few seconds, and broadcast() sends {"identifier":..., "message":{...}} to every
subscription of a channel_id ("<cable_channel>:cloud_tables:<tpvgroup>").
"""
import base64
import hashlib
import json
import socket
import struct
import sys
import threading
import time

GUID = "258EAFA5-E914-47DA-95CA-C5AB0DC85B11"
PING_SECONDS = 3


class Connection:
    def __init__(self, sock):
        self.sock = sock
        self.lock = threading.Lock()
        self.identifiers = []       # subscribed identifiers (the JSON strings the client sent)

    def send_text(self, payload):
        data = json.dumps(payload, ensure_ascii=False).encode("utf-8")
        self.send_frame(0x1, data)

    def send_frame(self, opcode, data):
        header = bytes([0x80 | opcode])
        if len(data) < 126:
            header += bytes([len(data)])
        elif len(data) < 65536:
            header += bytes([126]) + struct.pack(">H", len(data))
        else:
            header += bytes([127]) + struct.pack(">Q", len(data))
        with self.lock:
            self.sock.sendall(header + data)

    def read_exact(self, size):
        data = b""
        while len(data) < size:
            chunk = self.sock.recv(size - len(data))
            if not chunk:
                raise ConnectionError("closed")
            data += chunk
        return data

    def read_frame(self):
        first, second = self.read_exact(2)
        opcode, length = first & 0x0F, second & 0x7F
        if length == 126:
            length = struct.unpack(">H", self.read_exact(2))[0]
        elif length == 127:
            length = struct.unpack(">Q", self.read_exact(8))[0]
        mask = self.read_exact(4) if second & 0x80 else b"\0\0\0\0"
        data = bytes(b ^ mask[i % 4] for i, b in enumerate(self.read_exact(length)))
        return opcode, data


class CableHub:
    def __init__(self):
        self.lock = threading.Lock()
        self.connections = []
        self.sent = []              # pushed messages, newest last (shown by /stub/state)

    def serve(self, handler):
        """Runs one websocket on the handler's connection until the client closes it."""
        key = handler.headers.get("Sec-WebSocket-Key", "")
        accept = base64.b64encode(hashlib.sha1((key + GUID).encode("ascii")).digest()).decode("ascii")
        handler.send_response(101, "Switching Protocols")
        handler.send_header("Upgrade", "websocket")
        handler.send_header("Connection", "Upgrade")
        handler.send_header("Sec-WebSocket-Accept", accept)
        if "actioncable-v1-json" in handler.headers.get("Sec-WebSocket-Protocol", ""):
            handler.send_header("Sec-WebSocket-Protocol", "actioncable-v1-json")
        handler.end_headers()
        handler.wfile.flush()
        handler.close_connection = True
        connection = Connection(handler.connection)
        connection.sock.settimeout(PING_SECONDS)
        with self.lock:
            self.connections.append(connection)
        try:
            connection.send_text({"type": "welcome"})
            while True:
                try:
                    opcode, data = connection.read_frame()
                except socket.timeout:
                    connection.send_text({"type": "ping", "message": int(time.time())})
                    continue
                if opcode == 0x8:
                    connection.send_frame(0x8, data[:2])
                    break
                if opcode == 0x9:
                    connection.send_frame(0xA, data)
                elif opcode == 0x1:
                    self.command(connection, json.loads(data.decode("utf-8")))
        except (ConnectionError, OSError, ValueError) as error:
            sys.stderr.write("cloud_cable: connection ended: %s\n" % error)
        finally:
            with self.lock:
                self.connections.remove(connection)

    def command(self, connection, command):
        identifier = command.get("identifier", "")
        if command.get("command") == "subscribe":
            connection.identifiers.append(identifier)
            connection.send_text({"identifier": identifier, "type": "confirm_subscription"})
            sys.stderr.write("cloud_cable: subscribed %s\n" % identifier)
        elif command.get("command") == "unsubscribe" and identifier in connection.identifiers:
            connection.identifiers.remove(identifier)

    @staticmethod
    def channel_of(identifier):
        try:
            return json.loads(identifier).get("channel_id", "")
        except ValueError:
            return ""

    def broadcast(self, channel_id, message):
        """Sends the message to each subscription of channel_id; returns how many got it."""
        delivered = 0
        with self.lock:
            targets = [(c, i) for c in self.connections for i in c.identifiers if self.channel_of(i) == channel_id]
        for connection, identifier in targets:
            try:
                connection.send_text({"identifier": identifier, "message": message})
                delivered += 1
            except OSError:
                pass
        self.sent.append({"channel_id": channel_id, "message": message, "delivered": delivered})
        sys.stderr.write("cloud_cable: %s -> %s (%d)\n" % (channel_id, json.dumps(message), delivered))
        return delivered

    def subscriptions(self):
        with self.lock:
            return [self.channel_of(i) for c in self.connections for i in c.identifiers]
