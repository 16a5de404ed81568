#!/usr/bin/env bash
# Starts the stand-in Parse backend (server.js) on PostgreSQL with an empty database, in the background
# (pid in server.pid), and waits until it answers.
set -euo pipefail
cd "$(dirname "$0")"
[ -d node_modules ] || npm ci --no-audit --no-fund
read -r version cluster _ < <(pg_lsclusters -h)
pg_ctlcluster "$version" "$cluster" start > /dev/null 2>&1 || true
until pg_isready -q -h localhost; do sleep 1; done
psql_as_postgres() { su postgres -c "psql -qtAc \"$1\""; }
[ "$(psql_as_postgres "SELECT 1 FROM pg_roles WHERE rolname = 'parse'")" = 1 ] ||
  psql_as_postgres "CREATE ROLE parse LOGIN PASSWORD 'parse'"
kill "$(cat server.pid 2> /dev/null)" 2> /dev/null || true
psql_as_postgres "DROP DATABASE IF EXISTS parse WITH (FORCE)"
psql_as_postgres "CREATE DATABASE parse OWNER parse"
node server.js > server.log 2>&1 &
echo $! > server.pid
for _ in $(seq 60); do
  curl -sf http://localhost:1337/parse/health > /dev/null && exit 0
  sleep 1
done
cat server.log
exit 1
