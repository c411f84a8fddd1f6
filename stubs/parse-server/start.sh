#!/bin/bash
# Starts the local Parse server that stands in for the gallery's hosted Parse backend:
# parse-server (npm, pinned in package.json) on PostgreSQL 15 + PostGIS (Debian), at
# http://127.0.0.1:1337/parse/ with the keys in config.json. Safe to run again: each step
# runs only when still needed, and a server that already answers is left as it is.
set -e
cd "$(dirname "$0")"

if ! dpkg -s postgresql-15-postgis-3 >/dev/null 2>&1; then
	apt-get update -qq
	DEBIAN_FRONTEND=noninteractive apt-get install -y -qq postgresql postgresql-15-postgis-3
fi
if [ ! -x node_modules/.bin/parse-server ]; then
	npm ci --no-audit --no-fund || npm install --no-audit --no-fund
fi

pg_ctlcluster 15 main status >/dev/null 2>&1 || pg_ctlcluster 15 main start
for i in $(seq 1 30); do
	su postgres -c "psql -qAtc 'select 1'" >/dev/null 2>&1 && break
	sleep 1
done
psql_pg() { su postgres -c "PGOPTIONS=--client-min-messages=warning psql -v ON_ERROR_STOP=1 -qAt $*"; }
if [ "$(psql_pg "-c \"select 1 from pg_roles where rolname='funpicty'\"")" != "1" ]; then
	psql_pg "-c \"create role funpicty login password 'funpicty'\""
fi
if [ "$(psql_pg "-c \"select 1 from pg_database where datname='funpicty'\"")" != "1" ]; then
	psql_pg "-c \"create database funpicty owner funpicty\""
fi
psql_pg "-d funpicty -c \"create extension if not exists postgis\""

health() { node -e "fetch('http://127.0.0.1:1337/parse/health').then(r=>process.exit(r.ok?0:1),()=>process.exit(1))"; }
if health; then
	echo "parse-server already running"
	exit 0
fi
nohup node_modules/.bin/parse-server config.json > parse-server.log 2>&1 &
for i in $(seq 1 90); do
	if health; then
		echo "parse-server running on http://127.0.0.1:1337/parse/"
		exit 0
	fi
	sleep 1
done
echo "parse-server did not start; see $(pwd)/parse-server.log" >&2
tail -30 parse-server.log >&2
exit 1
