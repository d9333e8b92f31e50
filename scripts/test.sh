#!/bin/bash
# Builds and runs every test: a clean PostgreSQL database, the stand-ins of stubs/, then mvn -B test.
# Exits with Maven's code. Extra arguments go to Maven (e.g. -Dtest=TemplateLoaderTest).
cd "$(dirname "$0")/.."
bash scripts/db.sh --reset || exit 1
bash scripts/stubs.sh start || { bash scripts/stubs.sh stop; exit 1; }
mvn -B test "$@"
code=$?
bash scripts/stubs.sh stop
exit $code
