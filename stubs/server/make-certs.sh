#!/usr/bin/env bash
# Makes the campus server stand-in's self-signed key and certificate (server.p12) for the host
# names in hosts, and a truststore holding only that certificate (truststore.p12), in <out-dir>.
# Skips when both are present. No key material is kept in the repository.
set -euo pipefail
OUT=$1
mkdir -p "$OUT"
cd "$OUT"
[ -f server.p12 ] && [ -f truststore.p12 ] && exit 0
rm -f server.p12 server.crt truststore.p12
keytool -genkeypair -alias server -keyalg RSA -keysize 2048 -validity 3650 \
  -dname "CN=splan.campus.example" \
  -ext "SAN=dns:splan.campus.example,dns:www.hs-heilbronn.de,dns:www.stw.uni-heidelberg.de,dns:localhost,ip:127.0.0.1" \
  -keystore server.p12 -storetype PKCS12 -storepass changeit -keypass changeit
keytool -exportcert -alias server -keystore server.p12 -storepass changeit -rfc -file server.crt
keytool -importcert -noprompt -alias server -file server.crt \
  -keystore truststore.p12 -storetype PKCS12 -storepass changeit
