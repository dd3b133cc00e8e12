#!/bin/sh
# Makes the key store of the supervisor server's replacement (a self-signed certificate for both
# of its names) and the trust store that the tests' JVM reads, in the folder given (target/stub).
# Run by the build; nothing is remade while the two files exist. No key is committed.
set -e
pasta=${1:-target/stub}
[ -f "$pasta/servidor.p12" ] && [ -f "$pasta/confianca.p12" ] && exit 0
mkdir -p "$pasta"
rm -f "$pasta/servidor.p12" "$pasta/confianca.p12" "$pasta/servidor.crt"
keytool -genkeypair -alias servidor -keyalg RSA -keysize 2048 -validity 3650 \
    -dname "CN=api.supervisor.example" -ext "SAN=dns:api.supervisor.example,dns:app.supervisor.example" \
    -storetype PKCS12 -keystore "$pasta/servidor.p12" -storepass changeit -keypass changeit
keytool -exportcert -rfc -alias servidor -keystore "$pasta/servidor.p12" -storepass changeit -file "$pasta/servidor.crt"
keytool -importcert -noprompt -alias servidor -file "$pasta/servidor.crt" \
    -storetype PKCS12 -keystore "$pasta/confianca.p12" -storepass changeit
