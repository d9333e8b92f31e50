#!/bin/bash
# Starts the program: PostgreSQL (schema loaded only into an empty database), the stand-ins of stubs/, then the start class IntegrationServer (exec-maven-plugin).
# usage: scripts/start.sh                                     serve until Ctrl-C
#        scripts/start.sh <BeanClass> <Interface>[#method] [args...]   run one job and close
# (args in single quotes are passed to the program as they are; a single quote inside an argument is not supported)
# JAVA_OPTS='-DKEY=value ...' passes Java system properties to the program (a setting of integration.properties of the same key is overridden)
set -e
cd "$(dirname "$0")/.."
bash scripts/db.sh --keep
bash scripts/stubs.sh start
ARGS=""
for a in "$@"; do ARGS="$ARGS '$a'"; done
exec mvn -B -q compile exec:exec \
  -Dexec.args="-Djava.util.logging.config.file=src/main/resources/logging.properties -Dmail.smtp.ssl.trust=* $JAVA_OPTS -classpath %classpath com.evvatia.integration.services.IntegrationServer$ARGS"
