#!/bin/bash
# Starts / stops the stand-ins of stubs/ (outside servers this machine lacks) in the background.
# usage: scripts/stubs.sh start|stop     pid files and logs: /tmp/evvatia-stubs/<name>.pid|.log
# To add a stand-in: put its main in stubs/ and add a line "name  main-class  port  [more args]" to STUBS.
set -e
cd "$(dirname "$0")/../stubs"
RUN=/tmp/evvatia-stubs
STUBS="
mongo  com.evvatia.stubs.MongoStub  27017
target com.evvatia.stubs.TargetStub 8089
mail   com.evvatia.stubs.MailStub   3025 3026
smsc   com.evvatia.stubs.SmscStub   2775
"
port_open() { (exec 3<>/dev/tcp/127.0.0.1/$1) 2>/dev/null; }

start() {
  mkdir -p $RUN
  if [ ! -f target/stubs-1.0.jar ] || [ -n "$(find pom.xml src -newer target/stubs-1.0.jar)" ]; then mvn -B -q package -DskipTests; fi
  echo "$STUBS" | while read -r name main port args; do
    [ -z "$name" ] && continue
    if [ -f $RUN/$name.pid ] && kill -0 "$(cat $RUN/$name.pid)" 2>/dev/null; then echo "$name already running"; continue; fi
    if port_open $port; then echo "port $port of $name is already taken" >&2; exit 1; fi
    nohup java -Xmx512m -cp "target/stubs-1.0.jar:target/lib/*" $main $port $args > $RUN/$name.log 2>&1 < /dev/null &
    echo $! > $RUN/$name.pid
    for i in $(seq 60); do port_open $port && break; sleep 0.5; done
    port_open $port || { echo "$name did not come up on $port, see $RUN/$name.log" >&2; exit 1; }
    echo "$name up on 127.0.0.1:$port"
  done
}

stop() {
  for f in $RUN/*.pid; do
    [ -f "$f" ] || continue
    kill "$(cat $f)" 2>/dev/null || true
    rm -f "$f"
  done
  echo "stand-ins stopped"
}

case "$1" in
  start) start ;;
  stop) stop ;;
  *) echo "usage: $0 start|stop" >&2; exit 2 ;;
esac
