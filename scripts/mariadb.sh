#!/usr/bin/env bash
# Installs (Debian's mariadb-server) and starts MariaDB, then creates the apphostcdr database and user.
set -euo pipefail
if ! command -v mariadbd >/dev/null && ! command -v mysqld >/dev/null; then
  apt-get update -q
  DEBIAN_FRONTEND=noninteractive apt-get install -y -q mariadb-server
fi
if ! mariadb-admin ping >/dev/null 2>&1; then
  mkdir -p /run/mysqld && chown mysql:mysql /run/mysqld
  (service mariadb start || (mysqld_safe >/dev/null 2>&1 &)) || true
  for _ in $(seq 1 60); do mariadb-admin ping >/dev/null 2>&1 && break; sleep 1; done
fi
mariadb -u root <<SQL
CREATE DATABASE IF NOT EXISTS apphostcdr;
CREATE USER IF NOT EXISTS 'apphostcdr'@'localhost' IDENTIFIED BY 'apphostcdr';
GRANT ALL PRIVILEGES ON apphostcdr.* TO 'apphostcdr'@'localhost';
SQL
