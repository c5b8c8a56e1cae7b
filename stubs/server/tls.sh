#!/usr/bin/env bash
# Stand-in for the app's backend (stubs/server): makes its TLS material in <outdir>, nothing committed.
# key.pem + cert.pem: a self-signed certificate for every host name the client fetches from;
# truststore.p12 (password "changeit"): that certificate, for the JVM's -Djavax.net.ssl.trustStore;
# hosts: those names on <ip> (127.0.0.1 unless given: any loopback address, so that servers of two checkouts can
# run at once), for the JVM's -Djdk.net.hosts.file. The certificate is made once; the hosts file every time.
set -euo pipefail
out=${1:?usage: tls.sh <outdir> [ip]}
ip=${2:-127.0.0.1}
names=(messenger.example api.messenger.example storage-host.example files.example photos.example
  photo-host.example ghostly.example app.example articles.example media.example blog-reader.example localhost)
mkdir -p "$out"
printf "$ip %s\n" "${names[@]}" > "$out/hosts"
[ -f "$out/truststore.p12" ] && exit 0
san=$(printf 'DNS:%s,' "${names[@]}")IP:127.0.0.1
openssl req -x509 -newkey rsa:2048 -nodes -days 3650 -subj /CN=messenger.example -addext "subjectAltName=$san" \
  -keyout "$out/key.pem" -out "$out/cert.pem" 2>/dev/null
rm -f "$out/truststore.p12"
keytool -importcert -noprompt -alias stubs-server -file "$out/cert.pem" -keystore "$out/truststore.p12" \
  -storetype PKCS12 -storepass changeit >/dev/null 2>&1
