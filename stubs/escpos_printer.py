#!/usr/bin/env python3
"""Stand-in for a network ESC/POS printer (a stub): a TCP listener on 127.0.0.1 that stores what
it receives. Each connection that sends data becomes one file job-NNNN.bin in the output folder.
A status query (DLE EOT n) is answered with 0x12, the "online, no error" byte, as a printer does.
Python 3 standard library only.

  python3 stubs/escpos_printer.py [--port 0] [--out target/printer]
prints "LISTENING <port>" once ready and "JOB <file> <bytes>" for each stored job.
"""
import argparse
import os
import socketserver
import threading

DLE_EOT = b"\x10\x04"


class PrinterHandler(socketserver.BaseRequestHandler):
    out = "."
    lock = threading.Lock()
    jobs = 0

    def handle(self):
        self.request.settimeout(10)
        received = bytearray()
        scanned = 0
        try:
            while True:
                chunk = self.request.recv(4096)
                if not chunk:
                    break
                received += chunk
                # Answer each complete status query seen so far.
                while True:
                    at = received.find(DLE_EOT, scanned)
                    if at < 0 or at + 2 >= len(received):
                        break
                    self.request.sendall(b"\x12")
                    scanned = at + 3
        except OSError:
            pass
        if received.replace(DLE_EOT, b"").strip(b"\x01\x02\x03\x04"):
            with PrinterHandler.lock:
                PrinterHandler.jobs += 1
                name = os.path.join(self.out, "job-%04d.bin" % PrinterHandler.jobs)
                with open(name, "wb") as job:
                    job.write(received)
            print("JOB %s %d" % (name, len(received)), flush=True)


def main():
    parser = argparse.ArgumentParser(description=__doc__.split("\n")[0])
    parser.add_argument("--port", type=int, default=0)
    parser.add_argument("--out", default="target/printer")
    args = parser.parse_args()
    os.makedirs(args.out, exist_ok=True)
    PrinterHandler.out = args.out
    socketserver.ThreadingTCPServer.allow_reuse_address = True
    server = socketserver.ThreadingTCPServer(("127.0.0.1", args.port), PrinterHandler)
    server.daemon_threads = True
    print("LISTENING %d" % server.server_address[1], flush=True)
    try:
        server.serve_forever()
    except KeyboardInterrupt:
        pass


if __name__ == "__main__":
    main()
