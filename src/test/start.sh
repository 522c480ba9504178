#!/bin/sh
# The start (README "Start"): builds, then runs the app under Robolectric with the stub server,
# reading commands on standard input (com.syronor.knowction.Start).
cd "$(dirname "$0")/../.." || exit 1
mvn -B -q test-compile dependency:build-classpath -Dmdep.outputFile=target/start.classpath -Dmdep.includeScope=test "$@" >&2 || exit 1
exec java -Drobolectric.usePreinstrumentedJars=false -Djava.library.path=target/native \
  --add-opens=java.base/java.io=ALL-UNNAMED -Djavax.net.ssl.trustStore=stubs/server/localhost.p12 \
  -Djavax.net.ssl.trustStoreType=PKCS12 -Djavax.net.ssl.trustStorePassword=knowction \
  -cp "target/test-classes:target/classes:$(cat target/start.classpath)" com.syronor.knowction.Start
