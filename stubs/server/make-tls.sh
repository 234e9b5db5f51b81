#!/bin/bash
# Certificate of the stand-in for the shop's API server and OAuth sign-in (stubs/server): makes $1/server.p12 (the
# server's key, CN and SANs of the app's hosts) and $1/truststore.p12 (which the test JVM trusts), once.
set -e
dir="$1"
[ -f "$dir/truststore.p12" ] && exit 0
mkdir -p "$dir"
kt="${JAVA_HOME:+$JAVA_HOME/bin/}keytool"
rm -f "$dir/server.p12" "$dir/server.crt"
"$kt" -genkeypair -alias server -keyalg RSA -keysize 2048 -dname CN=www.retailer.example \
  -ext SAN=dns:www.retailer.example,dns:www.shop.example,ip:127.0.0.1 -storetype PKCS12 \
  -keystore "$dir/server.p12" -storepass changeit -keypass changeit -validity 3650
"$kt" -exportcert -rfc -alias server -keystore "$dir/server.p12" -storepass changeit -file "$dir/server.crt"
"$kt" -importcert -noprompt -alias server -file "$dir/server.crt" -storetype PKCS12 \
  -keystore "$dir/truststore.p12" -storepass changeit
