#!/usr/bin/env bash
# Starts the program: builds it, starts the stand-ins of stubs/ on 127.0.0.1 (cloud_server.py and
# escpos_printer.py, on free ports), runs the app under Robolectric from its launcher activity
# (src/test/java/pos/bralato/host/AppHost.java) and stops the stand-ins when it ends.
#
#   stubs/run-app.sh [--debug] [SECONDS] [-- MAVEN_ARGS...]
#
# --debug builds with -Pdebug (BuildConfig.DEBUG true: the app's test-control server listens on
# 127.0.0.1:18299). SECONDS: stop after that time (default 0: run until "quit" or Ctrl-C).
# Each line typed on stdin is a host command: tap TEXT_OR_ID | type ID TEXT | back | shot | quit.
# The app is pointed at the stand-ins through its own settings (the wizard's external server URL
# and the network printer IP/port), written before the start. Output goes to $HOST_DIR
# (default target/host): screens/*.png, printer/job-*.bin, kitchen/job-*.bin (the kitchen printer
# stand-in, ImpRouter), cloud.log, printer.log, kitchen.log.
set -euo pipefail
cd "$(dirname "$0")/.."
profile=()
if [ "${1:-}" = "--debug" ]; then profile=(-Pdebug); shift; fi
seconds="${1:-0}"
[ $# -gt 0 ] && shift
[ "${1:-}" = "--" ] && shift
dir="$(pwd)/${HOST_DIR:-target/host}"
rm -rf "$dir"
mkdir -p "$dir/printer"
: > "$dir/commands"

# The kitchen printer (ImpRouter) is a second printer stand-in; the cloud stand-in serves its port.
python3 stubs/escpos_printer.py --port 0 --out "$dir/kitchen" > "$dir/kitchen.log" 2>&1 &
kitchen=$!
for _ in $(seq 50); do grep -q LISTENING "$dir/kitchen.log" && break; sleep 0.1; done
kitchen_port=$(awk '/^LISTENING/ {print $2; exit}' "$dir/kitchen.log")
python3 stubs/cloud_server.py --port 0 --kitchen-port "$kitchen_port" > "$dir/cloud.log" 2>&1 &
cloud=$!
python3 stubs/escpos_printer.py --port 0 --out "$dir/printer" > "$dir/printer.log" 2>&1 &
printer=$!
host=""
trap 'kill $cloud $printer $kitchen $host 2>/dev/null || true' EXIT
for _ in $(seq 50); do
  grep -q LISTENING "$dir/cloud.log" && grep -q LISTENING "$dir/printer.log" && break
  sleep 0.1
done
cloud_port=$(awk '/^LISTENING/ {print $2; exit}' "$dir/cloud.log")
printer_port=$(awk '/^LISTENING/ {print $2; exit}' "$dir/printer.log")
echo "cloud stand-in: http://127.0.0.1:$cloud_port (state: /stub/state)   printer stand-in: 127.0.0.1:$printer_port"
echo "kitchen printer stand-in: 127.0.0.1:$kitchen_port (jobs in $dir/kitchen)"

prefs="externalServerActive=true;externalServerActiveHttps=false;externalServerUrl=127.0.0.1:$cloud_port"
prefs="$prefs;preferencesHowToPrint=6;preferencesWhereToPrint=5"
prefs="$prefs;preferencesNetworkPrinterIp=127.0.0.1;preferencesNetworkPrinterPort=$printer_port"
mvn -q -B "${profile[@]}" test -Dtest=AppHost -Dsurefire.failIfNoSpecifiedTests=false \
  -Dhost.dir="$dir" -Dhost.seconds="$seconds" -Dhost.prefs="$prefs" "$@" < /dev/null &
host=$!
reading=1
while kill -0 "$host" 2>/dev/null; do
  if [ $reading = 1 ]; then
    status=0
    IFS= read -r -t 1 line || status=$?
    if [ $status = 0 ] || [ -n "$line" ]; then printf '%s\n' "$line" >> "$dir/commands"; fi
    if [ $status != 0 ] && [ $status -le 128 ]; then reading=0; fi
  else
    sleep 1
  fi
done
wait "$host"
