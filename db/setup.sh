#!/usr/bin/env bash
# Installs MariaDB from Debian's packages when it is missing, starts it (as root, with no systemd)
# and makes the databases and user that Sql.properties names: netiis for the program, netiis_test
# for the tests. Tables already there keep their rows.
set -euo pipefail
cd "$(dirname "$0")"
if ! command -v mariadbd >/dev/null; then
	apt-get update -qq
	DEBIAN_FRONTEND=noninteractive apt-get install -y -qq mariadb-server >/dev/null
fi
if ! mariadb-admin ping --silent >/dev/null 2>&1; then
	mkdir -p /run/mysqld
	chown mysql:mysql /run/mysqld
	mariadbd-safe >/dev/null 2>&1 &
	for i in $(seq 60); do
		mariadb-admin ping --silent >/dev/null 2>&1 && break
		sleep 1
	done
fi
mariadb -e "CREATE USER IF NOT EXISTS 'netiis'@'localhost' IDENTIFIED BY 'netiis'"
for db in netiis netiis_test; do
	mariadb -e "CREATE DATABASE IF NOT EXISTS $db; GRANT ALL ON $db.* TO 'netiis'@'localhost'"
	mariadb "$db" < schema.sql
done
