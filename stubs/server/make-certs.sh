#!/usr/bin/env bash
# Test helper for the stand-in game server (stubs/server), not part of the app: makes, in DIR,
#   server.p12  the server's key store (PKCS12, self-signed, password "changeit", alias "server"),
#               valid for the app's three server names and localhost;
#   server.crt  its certificate;
#   trust.p12   a trust store (PKCS12, password "changeit") holding only that certificate;
#   hosts       a hosts file for -Djdk.net.hosts.file mapping the three names, localhost and this
#               machine's own name to 127.0.0.1 (with that property set the JVM resolves names
#               from this file only).
# Keys are made again only when a store is missing; the hosts file is always rewritten.
# Usage: make-certs.sh DIR
set -euo pipefail
dir=${1:?usage: make-certs.sh DIR}
pass=changeit
names="www.wordgame.example www.app-server.example www.ad-server.example"
mkdir -p "$dir"

if [ ! -f "$dir/server.p12" ] || [ ! -f "$dir/trust.p12" ]; then
    rm -f "$dir/server.p12" "$dir/trust.p12" "$dir/server.crt"
    log=$dir/keytool.log
    : > "$log"
    trap 'echo "make-certs.sh: keytool failed:" >&2; cat "$log" >&2' ERR
    san=$(printf 'dns:%s,' $names)dns:localhost
    keytool -genkeypair -noprompt -alias server -keyalg RSA -keysize 2048 -validity 3650 \
        -dname "CN=www.wordgame.example" -ext "SAN=$san" \
        -storetype PKCS12 -keystore "$dir/server.p12" -storepass "$pass" -keypass "$pass" >>"$log" 2>&1
    keytool -exportcert -rfc -alias server -keystore "$dir/server.p12" -storetype PKCS12 \
        -storepass "$pass" -file "$dir/server.crt" >>"$log" 2>&1
    keytool -importcert -noprompt -alias server -file "$dir/server.crt" \
        -storetype PKCS12 -keystore "$dir/trust.p12" -storepass "$pass" >>"$log" 2>&1
fi

{
    echo "127.0.0.1 $names localhost"
    self=$(uname -n)
    if [ -n "$self" ] && [ "$self" != localhost ]; then echo "127.0.0.1 $self"; fi
} > "$dir/hosts"
