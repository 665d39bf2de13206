#!/usr/bin/env bash
# Starts Backseat on Robolectric with the back-office stand-in; see README.
# Usage: ./start.sh [seconds]   (0 or none: until stopped with Ctrl-C)
# Settings: BACKOFFICE_PORT (8081), FRONTSEAT (127.0.0.1:7300), ICABBI (host:port, none by default),
# SWIPER (Ingenico or PCL), READER_CARD (the card presented to the readers:
# number,MM/YY,chip|swipe[,limitCents]).
set -euo pipefail
cd "$(dirname "$0")"
export PATH="$PWD/stubs/bin:$PATH"
mvn -q -B test-compile dependency:build-classpath -Dmdep.includeScope=test -Dmdep.outputFile=target/classpath.txt
port=${BACKOFFICE_PORT:-8081}
java -cp target/classes backoffice.BackOffice "$port" &
backoffice=$!
trap 'kill $backoffice 2>/dev/null' EXIT
java -Drobolectric.usePreinstrumentedJars=false -Drun.seconds="${1:-0}" \
    -Dbackseat.server="http://127.0.0.1:$port/api" -Dbackseat.frontseat="${FRONTSEAT:-127.0.0.1:7300}" \
    -Dbackseat.icabbi="${ICABBI:-}" \
    -Dbackseat.swiper="${SWIPER:-Ingenico}" -Dreader.card="${READER_CARD:-4111111111111111,12/30,chip}" \
    -cp "target/test-classes:target/classes:$(cat target/classpath.txt)" org.junit.runner.JUnitCore ralleren.bsd.backseat.Start
