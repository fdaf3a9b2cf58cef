#!/usr/bin/env bash
# Starts the server stand-in (stubs/) with one service call and one front-desk message on it, then
# the app's first run on Robolectric (example/FirstRun.kt) against it, and stops the stand-in after.
# Usage: bash start.sh <PIN or password>      (stubs/center.json holds the users)
set -euo pipefail
cd "$(dirname "$0")"
credential=${1:?usage: bash start.sh <PIN or password>}
port=$(python3 -c 'import socket; s = socket.socket(); s.bind(("127.0.0.1", 0)); print(s.getsockname()[1])')
python3 stubs/center_server.py --port "$port" 2>/dev/null &
stub=$!
jar=$(mktemp)
trap 'kill $stub; rm -f "$jar"' EXIT
api=http://127.0.0.1:$port/notifications_api.php
until curl -sf "$api?action=test" >/dev/null; do sleep 0.2; done

# The centre's other clients: the front desk logs in, a lane button sends a call, the desk a message.
desk=$(python3 -c 'import json; c = json.load(open("stubs/center.json")); f = c["auth_mode"]
print(f + "=" + next(u[f] for u in c["users"] if u["role"] == "front-desk"))')
curl -sf -c "$jar" "$api?action=login&$desk" >/dev/null
curl -sf -b "$jar" "$api?action=newcall&lane=7&type=pin-jam&priority=2&notes=Pins+stuck+on+deck"
curl -sf -b "$jar" "$api?action=sendmsg&fs=front-desk&ts=service-bay&sn=Front+Desk&tx=Lane+12+needs+a+look"
echo

mvn -B -q test -Pstart -Dserver="http://127.0.0.1:$port/" -Dcredential="$credential" 2>/dev/null
