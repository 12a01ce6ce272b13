#!/usr/bin/env bash
# Starts the weather server's stand-in (stubs/server) on 127.0.0.1, runs the given command (a Maven
# call) with -Dstub.port set to it, then stops the server. The app reaches the server through the
# proxy properties in the pom's surefire argLine.
set -u
cd "$(dirname "$0")/.."
port=${STUB_PORT:-18080}
mkdir -p target
java stubs/server/WeatherServer.java "$port" > target/weather-server.log 2>&1 &
pid=$!
trap 'kill $pid 2>/dev/null' EXIT
for i in $(seq 100); do
  (exec 3<>"/dev/tcp/127.0.0.1/$port") 2>/dev/null && break
  kill -0 $pid 2>/dev/null || { cat target/weather-server.log; exit 1; }
  sleep 0.2
done
"$@" -Dstub.port="$port"
