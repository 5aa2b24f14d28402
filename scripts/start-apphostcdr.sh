#!/usr/bin/env bash
# Starts MariaDB, builds and starts apphostcdr on port 8080.
set -euo pipefail
cd "$(dirname "$0")/.."
. scripts/java-home.sh
bash scripts/mariadb.sh
mvn -B -q install -DskipTests -pl 001_apphostcdr -am
exec java -jar 001_apphostcdr/target/apphostcdr-1.0.0-SNAPSHOT.jar "$@"
