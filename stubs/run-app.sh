#!/usr/bin/env bash
# Starts the program: builds it, starts the stand-ins of stubs/ on 127.0.0.1 (cloud_server.py and
# escpos_printer.py, on free ports), runs the app under Robolectric from its launcher activity
# (src/test/java/pos/bralato/host/AppHost.java) and stops the stand-ins when it ends.
#
#   stubs/run-app.sh [--debug] [SECONDS] [-- MAVEN_ARGS...]
#
# --debug builds with -Pdebug (BuildConfig.DEBUG true: the app's test-control server listens on
# 127.0.0.1:18299). SECONDS: stop after that time (default 0: run until "quit" or Ctrl-C).
# Each line typed on stdin is a host command: tap TEXT_OR_ID | type ID_OR_HINT TEXT | type * TEXT |
# answer ok [URI] [KEY=VALUE...] | answer cancel | open URI | reply TEXT | back | shot | quit.
# The app is pointed at the stand-ins through its own settings (the wizard's external server URL
# and the network printer IP/port), written before the start. Output goes to $HOST_DIR
# (default target/host): screens/*.png, printer/job-*.bin, kitchen/job-*.bin (the kitchen printer
# stand-in, ImpRouter), cloud.log, printer.log, kitchen.log, loyalty.log, waylet.log.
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

# The loyalty service stand-in (vouchers, cashless cards; stubs/loyalty_server.py) on 443 of a free
# loopback address, with its own certificate made here for the service's host names (no key in
# git). Only the app's JVM resolves those names to it (a hosts file) and trusts that certificate
# (a trust store): surefire forks it through the wrapper $dir/jvm/bin/java (-Djvm).
# The Waylet stand-in (stubs/waylet_server.py) is reached the same way, with the same certificate.
loyalty_hosts="gestion.fidelier.com gestion.cashless.example backoffice.loyalty.example"
waylet_hosts="pre.wayletlabs.com pro.waylet.es"
mkdir -p "$dir/loyalty" "$dir/jvm/bin"
openssl req -x509 -newkey rsa:2048 -nodes -days 2 -subj "/CN=loyalty stand-in" \
  -addext "subjectAltName=$(printf 'DNS:%s,' $loyalty_hosts $waylet_hosts)DNS:localhost" \
  -keyout "$dir/loyalty/key.pem" -out "$dir/loyalty/cert.pem" 2>/dev/null
keytool -importcert -noprompt -alias loyalty -file "$dir/loyalty/cert.pem" -storetype PKCS12 \
  -keystore "$dir/loyalty/truststore.p12" -storepass stand-in > /dev/null 2>&1
loyalty_token=$(openssl rand -hex 16)
python3 stubs/loyalty_server.py --cert "$dir/loyalty/cert.pem" --key "$dir/loyalty/key.pem" \
  --token "$loyalty_token" > "$dir/loyalty.log" 2>&1 &
loyalty=$!
for _ in $(seq 50); do grep -q -E '^(STATE|UNAVAILABLE)' "$dir/loyalty.log" && break; sleep 0.1; done
loyalty_address=$(awk '/^LISTENING/ {print $2; exit}' "$dir/loyalty.log")
waylet_token=$(openssl rand -hex 16)
python3 stubs/waylet_server.py --cert "$dir/loyalty/cert.pem" --key "$dir/loyalty/key.pem" \
  --token "$waylet_token" --commerce 4242 > "$dir/waylet.log" 2>&1 &
waylet=$!
for _ in $(seq 50); do grep -q -E '^(STATE|UNAVAILABLE)' "$dir/waylet.log" && break; sleep 0.1; done
waylet_address=$(awk '/^LISTENING/ {print $2; exit}' "$dir/waylet.log")
jvm_args=()
printf '127.0.0.1 localhost %s\n' "$(hostname)" > "$dir/loyalty/hosts"
if [ -n "$waylet_address" ]; then
  export WAYLET_TOKEN="$waylet_token" WAYLET_COMMERCE=4242
  printf '%s %s\n' "$waylet_address" "$waylet_hosts" >> "$dir/loyalty/hosts"
  echo "Waylet stand-in: https://$waylet_address:443 as $waylet_hosts (state: http://127.0.0.1:$(awk '/^STATE/ {print $2}' "$dir/waylet.log")/stub/state)"
else
  echo "Waylet stand-in: port 443 not free on 127.0.0.1-127.0.0.20; Waylet stays off (see $dir/waylet.log)"
fi
if [ -n "$loyalty_address" ]; then
  export LOYALTY_TOKEN="$loyalty_token"
  printf '%s %s\n' "$loyalty_address" "$loyalty_hosts" >> "$dir/loyalty/hosts"
  echo "loyalty stand-in: https://$loyalty_address:443 as $loyalty_hosts (state: http://127.0.0.1:$(awk '/^STATE/ {print $2}' "$dir/loyalty.log")/stub/state)"
else
  echo "loyalty stand-in: port 443 not free on 127.0.0.1-127.0.0.20; vouchers and cashless stay off (see $dir/loyalty.log)"
fi
if [ -n "$loyalty_address$waylet_address" ]; then
  java_home="${JAVA_HOME:-$(dirname "$(dirname "$(readlink -f "$(command -v java)")")")}"
  ln -sf "$java_home/release" "$dir/jvm/release"
  printf '#!/bin/sh\nexec "%s" -Djdk.net.hosts.file="%s" -Djavax.net.ssl.trustStore="%s" %s "$@"\n' \
    "$java_home/bin/java" "$dir/loyalty/hosts" "$dir/loyalty/truststore.p12" \
    "-Djavax.net.ssl.trustStorePassword=stand-in -Djavax.net.ssl.trustStoreType=PKCS12" > "$dir/jvm/bin/java"
  chmod +x "$dir/jvm/bin/java"
  jvm_args=(-Djvm="$dir/jvm/bin/java")
fi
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
trap 'kill $cloud $printer $kitchen $loyalty $waylet $host 2>/dev/null || true' EXIT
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
# Lector de QR: "Entrada manual" (Funcionamiento settings): the host has no camera or scanner, so
# voucher codes and cashless card numbers are typed in the app's own manual entry screen.
prefs="$prefs;preferencesQrReader=0"
# Robolectric closes a file descriptor (a content stream the app reads, e.g. a file another app
# hands back) by reflection into java.io, which the JVM must open to it.
export JDK_JAVA_OPTIONS="${JDK_JAVA_OPTIONS:-} --add-opens=java.base/java.io=ALL-UNNAMED"
mvn -q -B "${profile[@]}" test -Dtest=AppHost -Dsurefire.failIfNoSpecifiedTests=false \
  -Dhost.dir="$dir" -Dhost.seconds="$seconds" -Dhost.prefs="$prefs" "${jvm_args[@]}" "$@" < /dev/null &
host=$!
reading=1
partial=""
while kill -0 "$host" 2>/dev/null; do
  if [ $reading = 1 ]; then
    status=0
    IFS= read -r -t 1 line || status=$?
    # A timeout (status > 128) mid-line leaves the text read so far in $line: keep it until its
    # newline comes. At the end of input (status 1..128) a last unfinished line is a command too.
    partial="$partial$line"
    if [ $status = 0 ] || { [ $status -le 128 ] && [ -n "$partial" ]; }; then
      printf '%s\n' "$partial" >> "$dir/commands"
      partial=""
    fi
    if [ $status != 0 ] && [ $status -le 128 ]; then reading=0; fi
  else
    sleep 1
  fi
done
wait "$host"
