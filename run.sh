#!/usr/bin/env bash
# Starts the app under Robolectric, its host here, the way a phone runs it (see README).
# Usage: ./run.sh [HTTP_PORT] [SECONDS]   (port default 8080; runs until Ctrl-C unless SECONDS is given)
set -euo pipefail
cd "$(dirname "$0")"
./build.sh -q -o test-compile >&2 || ./build.sh -q test-compile >&2
props=(-Dgateway.server.port="${1:-8080}")
[ -n "${2:-}" ] && props+=(-Dgateway.run.seconds="$2")
exec java -Drobolectric.usePreinstrumentedJars=false -Xmx3g "${props[@]}" \
  -cp "target/test-classes:target/classes:$(cat build/android/cp-test.txt)" \
  org.junit.runner.JUnitCore app.torvador.gateway.host.GatewayHost
