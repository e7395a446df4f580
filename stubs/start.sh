#!/usr/bin/env bash
# Starts the stand-ins of stubs/ on this machine: Azurite as blob storage on 127.0.0.1:10000, then
# the stand-in of the cloud service on https://localhost:8443 in the foreground.
# With --azurite-only, Azurite alone, left running in the background (as the tests need it).
# Build first: `mvn -B package -DskipTests` at the root.
set -e
cd "$(dirname "$0")"
[ -d node_modules ] || npm ci --no-audit --no-fund
mkdir -p "${TMPDIR:-/tmp}/azurite"
node_modules/.bin/azurite-blob --blobHost 127.0.0.1 --blobPort 10000 --skipApiVersionCheck --disableTelemetry \
    --location "${TMPDIR:-/tmp}/azurite" --silent &
azurite=$!
for _ in $(seq 50); do
    (exec 3<>/dev/tcp/127.0.0.1/10000) 2>/dev/null && break
    sleep 0.2
done
if [ "${1:-}" = "--azurite-only" ]; then
    echo "Azurite runs as process $azurite"
    exit 0
fi
trap 'kill $azurite' EXIT
java -jar server/target/standin-server-1.0.0.jar
