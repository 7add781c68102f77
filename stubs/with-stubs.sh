#!/usr/bin/env bash
# Runs a command with the stand-ins for the app's outside services (stubs/server.py) listening on
# 127.0.0.1:80 (HTTP) and 127.0.0.1:443 (HTTPS), for tests and local runs:
#   stubs/with-stubs.sh CMD ARGS...
# Makes target/stubs/ with a self-signed certificate for the HTTPS hosts and the PKCS12 trust store
# target/stubs/truststore.p12 (password changeit), starts the server (log: target/stubs/server.log),
# runs the command, stops the server and exits with the command's status. A stub server already
# answering on both ports is reused and left running. Binding ports 80/443 needs root.
set -euo pipefail
[ $# -gt 0 ] || { echo "usage: $0 CMD ARGS..." >&2; exit 2; }
root="$(cd "$(dirname "${BASH_SOURCE[0]}")/.." && pwd)"
out="$root/target/stubs"
mkdir -p "$out"

if [ ! -f "$out/cert.pem" ] || [ ! -f "$out/key.pem" ] || [ ! -f "$out/truststore.p12" ]; then
  rm -f "$out/cert.pem" "$out/key.pem" "$out/truststore.p12"
  openssl req -x509 -newkey rsa:2048 -sha256 -nodes -days 3650 -subj "/CN=stub servers" \
    -addext "subjectAltName=DNS:site.api.espn.com,DNS:statsapi.mlb.com,DNS:downloads.example,DNS:media-server.example,DNS:localhost,IP:127.0.0.1" \
    -keyout "$out/key.pem" -out "$out/cert.pem" 2>/dev/null
  keytool -importcert -storetype PKCS12 -noprompt -alias stubs -file "$out/cert.pem" \
    -keystore "$out/truststore.p12" -storepass changeit >/dev/null
fi

port_open() { (exec 3<>"/dev/tcp/127.0.0.1/$1") 2>/dev/null; }
is_stub() {
  python3 -c 'import sys, urllib.request
req = urllib.request.Request("http://127.0.0.1:80/__stub/update", headers={"Host": "downloads.example"})
sys.exit(0 if "versionCode" in urllib.request.urlopen(req, timeout=3).read().decode() else 1)' 2>/dev/null
}

pid=""
if port_open 80 && port_open 443 && is_stub; then
  echo "with-stubs: reusing the stub server already on ports 80 and 443" >&2
else
  python3 "$root/stubs/server.py" --state-dir "$out" >>"$out/server.log" 2>&1 &
  pid=$!
  trap 'kill "$pid" 2>/dev/null; wait "$pid" 2>/dev/null || true' EXIT
  for _ in $(seq 100); do
    if ! kill -0 "$pid" 2>/dev/null; then
      echo "with-stubs: the stub server did not start; end of $out/server.log:" >&2
      tail -n 20 "$out/server.log" >&2
      exit 1
    fi
    port_open 80 && port_open 443 && break
    sleep 0.1
  done
  port_open 80 && port_open 443 || { echo "with-stubs: ports 80/443 not ready" >&2; exit 1; }
fi

set +e
"$@"
status=$?
exit $status
