#!/usr/bin/env bash
# Starts the STAND-IN Caltarex node (stubs/node/, not the real node) on 127.0.0.1, by default
# on port 7019 as the built-in `local` profile expects. Options: --port N, --network ID,
# --slot-ms MS, --fund 0xADDR=JNZ (repeatable), --bundle DIR (the node-bundle stand-in).
set -euo pipefail
cd "$(dirname "$0")/.."
mvn -q -B test-compile dependency:build-classpath -Dmdep.outputFile=target/stub.classpath -Dmdep.includeScope=test >&2
exec java -cp "target/test-classes:target/classes:$(cat target/stub.classpath)" org.caltarex.stub.StubNodeKt "$@"
