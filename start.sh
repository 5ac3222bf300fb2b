#!/usr/bin/env bash
# Starts the app under Robolectric (README), with the radio server stand-in up on this machine.
# Extra arguments go to Maven, e.g. ./start.sh -Dtap="Audio Player"
cd "$(dirname "$0")"
java stubs/radio-server/RadioServer.java >/dev/null 2>&1 &
server=$!
trap 'kill $server' EXIT
mvn -q test -Dtest=AppStart -Dsurefire.failIfNoSpecifiedTests=false "$@"
