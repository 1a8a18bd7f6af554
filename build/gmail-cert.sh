#!/usr/bin/env bash
# Run by Maven in generate-test-resources: makes, when missing, the key store of the Gmail server
# stand-in (stubs/gmail): a self-signed certificate for Gmail's API host, kept both as the stand-in's
# key and as the only certificate the test JVM trusts (javax.net.ssl.trustStore, see pom.xml).
set -euo pipefail
store=$1
java_home=$2
[ -f "$store" ] && exit 0
mkdir -p "$(dirname "$store")"
tmp=$store.tmp
rm -f "$tmp" "$tmp.cer"
keytool() {
    "$java_home/bin/keytool" -noprompt -storetype PKCS12 -keystore "$tmp" -storepass changeit "$@" > "$tmp.log" 2>&1 \
        || { cat "$tmp.log"; exit 1; }
}
keytool -genkeypair -alias server -keyalg RSA -keysize 2048 -validity 3650 \
    -dname CN=gmail.googleapis.com -ext SAN=dns:gmail.googleapis.com
keytool -exportcert -alias server -file "$tmp.cer"
keytool -importcert -alias trusted -file "$tmp.cer"
rm -f "$tmp.cer" "$tmp.log"
mv "$tmp" "$store"
