#!/bin/bash
# Installs PostgreSQL when missing, starts it, creates role/database evvatia and loads the schema.
# usage: scripts/db.sh [--reset|--keep]   --reset: drop every table first (a clean database, as the tests want);
#        --keep: load the schema only into a database that has none yet (keeps the data; scripts/start.sh)
set -e
cd "$(dirname "$0")/.."
DB=evvatia; DB_USER=evvatia; DB_PASS=evvatia
if ! command -v pg_ctlcluster >/dev/null || [ -z "$(ls /usr/lib/postgresql 2>/dev/null)" ]; then
  apt-get update -q && DEBIAN_FRONTEND=noninteractive apt-get install -y -q postgresql
fi
VER=$(ls /usr/lib/postgresql | sort -n | tail -1)
pg_lsclusters -h | grep -q "^$VER main" || pg_createcluster "$VER" main
pg_lsclusters -h | grep -q "^$VER main .* online" || pg_ctlcluster "$VER" main start
for i in $(seq 30); do su postgres -c "psql -qtAc 'select 1'" >/dev/null 2>&1 && break; sleep 1; done
su postgres -c "psql -qtAc \"select 1 from pg_roles where rolname='$DB_USER'\"" | grep -q 1 ||
  su postgres -c "psql -qc \"create role $DB_USER login password '$DB_PASS'\""
su postgres -c "psql -qtAc \"select 1 from pg_database where datname='$DB'\"" | grep -q 1 ||
  su postgres -c "psql -qc 'create database $DB owner $DB_USER'"
if [ "$1" = "--reset" ]; then
  PGPASSWORD=$DB_PASS psql -q -h 127.0.0.1 -U $DB_USER -d $DB -c 'set client_min_messages = warning' -c 'drop owned by current_user' -c 'create schema if not exists public'
fi
if [ "$1" = "--keep" ] && [ "$(PGPASSWORD=$DB_PASS psql -qtA -h 127.0.0.1 -U $DB_USER -d $DB -c "select count(*) from pg_tables where schemaname not in ('pg_catalog','information_schema')")" != 0 ]; then
  echo "PostgreSQL $VER ready: $DB on 127.0.0.1:5432 (schema kept)"; exit 0
fi
if [ -f src/main/resources/db/schema.sql ]; then
  PGPASSWORD=$DB_PASS psql -q -h 127.0.0.1 -U $DB_USER -d $DB -v ON_ERROR_STOP=1 -f src/main/resources/db/schema.sql
fi
echo "PostgreSQL $VER ready: $DB on 127.0.0.1:5432"
