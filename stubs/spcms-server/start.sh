#!/bin/bash
# Starts the content server stand-in (Server.java, serving ./data) in the background on
# http://127.0.0.1:18080 with the auth key from the app's settings.xml (spcms_auth_key).
# A server that already answers on the port is left as it is. Port and key may be given as $1, $2.
set -e
cd "$(dirname "$0")"
port="${1:-18080}"
key="${2:-$(sed -n 's/.*name="spcms_auth_key"[^>]*>\([^<]*\)<.*/\1/p' ../../src/main/res/values/settings.xml)}"

up() { (exec 3<>"/dev/tcp/127.0.0.1/$port") 2>/dev/null; }
if up; then
	echo "spcms server already running on 127.0.0.1:$port"
	exit 0
fi
nohup java Server.java "$port" data "$key" > server.log 2>&1 &
for i in $(seq 1 60); do
	if up; then
		echo "spcms server running on http://127.0.0.1:$port"
		exit 0
	fi
	sleep 1
done
echo "spcms server did not start; see $(pwd)/server.log" >&2
tail -30 server.log >&2
exit 1
