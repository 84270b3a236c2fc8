#!/usr/bin/env bash
# Starts the program under Robolectric (the Android host here) with the lock-service server
# stand-in: see README.md. Extra arguments go to Maven, e.g. -Dssp.username=bob@example.com -Dssp.password=builder
set -euo pipefail
cd "$(dirname "$0")/.."
bash build/tools.sh
exec mvn -B -q test -Dtest=StartApp -Dsurefire.failIfNoSpecifiedTests=false -Dmaven.test.redirectTestOutputToFile=false "$@"
