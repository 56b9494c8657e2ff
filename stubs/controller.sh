#!/usr/bin/env bash
# Starts or stops a controller stand-in (stubs.ControllerStub) while the app runs, from the
# project's folder, after ./start has built it:
#   stubs/controller.sh start ADDRESS STATUS.json [PIN]     stubs/controller.sh stop ADDRESS
cd "$(dirname "$0")/.."
pid=target/controller-$2.pid
[ -f "$pid" ] && kill "$(cat "$pid")" 2>/dev/null && sleep 0.5
rm -f "$pid"
[ "$1" = start ] || exit 0
java -cp "${CP:-target/test-classes:target/classes:$(cat target/classpath.txt)}" stubs.ControllerStub "$2" "$3" $4 & echo $! > "$pid"
