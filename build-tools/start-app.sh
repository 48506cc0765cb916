#!/usr/bin/env bash
# Starts the app in its host here (android.taxi.host.AppHost: the real activity and service under Robolectric),
# connected to the stand-ins on this machine. Type "help" for the commands; "quit" or end of input stops it.
set -euo pipefail
cd "$(dirname "$0")/.."
mvn -B -ntp -q test-compile dependency:build-classpath -Dmdep.includeScope=test -Dmdep.outputFile=target/host.classpath >&2
exec java -Drobolectric.usePreinstrumentedJars=false -Drobolectric.logging=stderr \
  -cp "target/test-classes:target/classes:$(cat target/host.classpath)" android.taxi.host.AppHost
