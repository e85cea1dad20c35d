#!/bin/bash
# Installs PostgreSQL 15 with PostGIS 3 from Debian's packages when missing, starts a private
# cluster on 127.0.0.1:55432 as the postgres user and creates the nrlais database with its
# schema. Running it again leaves a running cluster and a loaded database as they are.
set -e
PORT=${NRLAIS_DB_PORT:-55432}
PGDATA=${NRLAIS_PGDATA:-/var/tmp/nrlais-pgdata}
BIN=/usr/lib/postgresql/15/bin
SCHEMA="$(cd "$(dirname "$0")/.." && pwd)/src/main/resources/db/schema.sql"

if [ ! -x $BIN/postgres ] || [ ! -d /usr/share/postgresql/15/extension ] || ! ls /usr/share/postgresql/15/extension/postgis.control >/dev/null 2>&1; then
    apt-get update -q
    DEBIAN_FRONTEND=noninteractive apt-get install -y -q postgresql-15 postgresql-15-postgis-3
fi

as_postgres() {
    if [ "$(id -un)" = postgres ]; then "$@"; else su postgres -s /bin/bash -c "$(printf '%q ' "$@")"; fi
}

if [ ! -f "$PGDATA/PG_VERSION" ]; then
    mkdir -p "$PGDATA"
    chown postgres "$PGDATA"
    as_postgres $BIN/initdb -D "$PGDATA" -A trust -U postgres >/dev/null
fi
if ! as_postgres $BIN/pg_ctl -D "$PGDATA" status >/dev/null 2>&1; then
    as_postgres $BIN/pg_ctl -D "$PGDATA" -l "$PGDATA/server.log" -w \
        -o "-p $PORT -c listen_addresses=127.0.0.1 -c unix_socket_directories=/tmp -c max_connections=300" start
fi

# The database is made anew when schema.sql is not the one it was loaded from.
PSQL="psql -h 127.0.0.1 -p $PORT -U postgres -v ON_ERROR_STOP=1 -q"
SUM=$(md5sum "$SCHEMA" | cut -d' ' -f1)
if [ "$($PSQL -d postgres -tAc "select shobj_description(oid,'pg_database') from pg_database where datname='nrlais'")" != "$SUM" ]; then
    $PSQL -d postgres -c "drop database if exists nrlais" -c "create database nrlais"
    $PSQL -d nrlais -f "$SCHEMA"
    $PSQL -d postgres -c "comment on database nrlais is '$SUM'"
fi
echo "nrlais database ready on 127.0.0.1:$PORT"
