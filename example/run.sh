#!/usr/bin/env bash
# Runs the example: starts the stand-in API server (stubs/server) on localhost port 80, runs
# example/Example.java on Robolectric, then stops the server.
set -euo pipefail
cd "$(dirname "$0")/.."
python3 stubs/server/api_server.py &
server=$!
trap 'kill $server' EXIT
for _ in $(seq 50); do
    (exec 3<>/dev/tcp/localhost/80) 2>/dev/null && break
    sleep 0.2
done
mvn -B -q -Pexample test
