#!/usr/bin/env bash
# The start: stubs/server (unless one already listens on $SERVER_IP:443, 127.0.0.1 by default), then the app as a
# phone would run it, under Robolectric, driven by the lines typed on standard input (see README.md).
set -euo pipefail
cd "$(dirname "$0")"
ip=${SERVER_IP:-127.0.0.1}
mkdir -p target
# One start at a time builds (and none while the sources are older than its last build) and starts the server;
# a second start then runs beside the first, on the first one's server.
exec 9> target/start.lock
flock 9
if [ ! -f target/start.stamp ] || [ -n "$(find src stubs/anko stubs/realm pom.xml app.pom.xml android-deps/pom.xml \
    -newer target/start.stamp -print -quit)" ]; then
  mvn -B -q test-compile -Dserver.ip="$ip" >&2
  touch target/start.stamp
fi
bash stubs/server/tls.sh target/tls "$ip"
if ! (exec 3<>/dev/tcp/"$ip"/443) 2>/dev/null; then
  rm -f target/server.log
  HOST="$ip" TLS_DIR="$PWD/target/tls" node stubs/server/server.js > target/server.log 2>&1 9>&- &
  server=$!
  trap 'kill $server 2>/dev/null' EXIT
  until grep -q listening target/server.log 2>/dev/null; do sleep 0.2; done
fi
flock -u 9
exec 9>&-
java -Xmx3g --add-opens=java.base/java.io=ALL-UNNAMED -Drobolectric.usePreinstrumentedJars=false \
  -Djdk.net.hosts.file=target/tls/hosts -Djavax.net.ssl.trustStore=target/tls/truststore.p12 \
  -Djavax.net.ssl.trustStorePassword=changeit -Djavax.net.ssl.trustStoreType=PKCS12 \
  -cp "target/test-classes:target/classes:$(cat target/start.classpath)" space.pelnerio.host.StartKt
