#!/usr/bin/env bash
# Builds and starts the shop application on port 8090 (work dir: setting halo.work-dir).
set -euo pipefail
cd "$(dirname "$0")/.."
. scripts/java-home.sh
mvn -B -q install -DskipTests -pl 003_app -am
exec java -jar 003_app/target/app-1.0.0-SNAPSHOT.jar "$@"
