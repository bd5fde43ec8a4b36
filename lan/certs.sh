#!/usr/bin/env bash
# Makes (once) the TLS key of the stand-ins for the hosts in lan/hosts, and the trust store the apps'
# JVMs use: target/lan/internet.p12 (key, password "stand-in") and target/lan/trust.p12.
set -euo pipefail
cd "$(dirname "$0")/.."
out=target/lan
[ -f "$out/trust.p12" ] && exit 0
mkdir -p "$out"
names=$(grep -v '^#' lan/hosts | awk '{for (i = 2; i <= NF; i++) if ($i != "localhost") printf "%sdns:%s", (n++ ? "," : ""), $i}')
keytool -genkeypair -noprompt -alias internet -keyalg RSA -keysize 2048 -validity 3650 -dname CN=stand-in \
  -ext "SAN=$names" -keystore "$out/internet.p12" -storetype PKCS12 -storepass stand-in
keytool -exportcert -rfc -alias internet -keystore "$out/internet.p12" -storepass stand-in -file "$out/internet.cer"
keytool -importcert -noprompt -alias internet -file "$out/internet.cer" -keystore "$out/trust.p12" \
  -storetype PKCS12 -storepass stand-in
