#!/usr/bin/env bash
# Starts the app under Robolectric (the phone's stand-in) with the in-process stand-ins, then takes
# commands one a line from the file given as $1, or from standard input; `help` lists them.
set -euo pipefail
cd "$(dirname "$0")/.."
mvn -B -q test-compile dependency:build-classpath -Dmdep.outputFile=target/start.classpath </dev/null >&2
exec java -Xmx3g -Drobolectric.usePreinstrumentedJars=false \
  -cp "target/test-classes:target/classes:$(cat target/start.classpath)" com.ixvilin.app.start.StartKt "$@"
