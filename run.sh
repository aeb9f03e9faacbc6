#!/usr/bin/env bash
# Starts the app under Robolectric, its host here, the way a phone runs it (see README).
# Usage: ./run.sh [HTTP_PORT] [SECONDS] [SERVER_URL PAIRING_CODE]
#   port default 8080; runs until Ctrl-C unless SECONDS is given (0 = no limit);
#   with a server URL and pairing code it first pairs with that server, as a user would.
set -euo pipefail
cd "$(dirname "$0")"
./build.sh -q -o test-compile >&2 || ./build.sh -q test-compile >&2
props=(-Dgateway.server.port="${1:-8080}")
[ -n "${2:-}" ] && [ "$2" != 0 ] && props+=(-Dgateway.run.seconds="$2")
[ -n "${4:-}" ] && props+=(-Dgateway.server="$3" -Dgateway.code="$4")
exec java -Drobolectric.usePreinstrumentedJars=false -Xmx3g "${props[@]}" \
  -cp "target/test-classes:target/classes:$(cat build/android/cp-test.txt)" \
  org.junit.runner.JUnitCore app.torvador.gateway.host.GatewayHost
