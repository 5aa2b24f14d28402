#!/usr/bin/env bash
# Builds every module and runs all tests: JDK 25, MariaDB for apphostcdr, then mvn verify.
set -euo pipefail
cd "$(dirname "$0")/.."
. scripts/java-home.sh
bash scripts/mariadb.sh
mvn -B verify "$@"
