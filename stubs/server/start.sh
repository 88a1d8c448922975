#!/bin/bash
# Stand-in for the app's server (which can't be had here): starts Debian's mosquitto broker on
# 127.0.0.1:1883 (with `mosquitto -p 1883 -d`, only if nothing listens on 1883 yet), then
# stubs/server/server.py on $STUB_PORT (default 18080).
#
# The server runs in the background; the script returns once it answers on the port (exit 1 if it
# does not within 20 s), and does nothing more if the port already answers.
#
# Env: STUB_PORT (18080); BROKER_HOST / BROKER_PORT (where the server publishes, 127.0.0.1 / 1883);
#      STUB_FILES_DIR (uploads; default a temp dir the server removes at exit).
# Stop:  kill "$(cat /tmp/stub-server-18080.pid)"            (the server)
#        kill "$(cat /tmp/stub-mosquitto-1883.pid)"          (the broker, if this script started it)
# Needs: apt-get install -y mosquitto mosquitto-clients

set -u
HERE="$(cd "$(dirname "$0")" && pwd)"
PORT="${STUB_PORT:-18080}"
BPORT=1883
LOG="/tmp/stub-server-$PORT.log"
PIDFILE="/tmp/stub-server-$PORT.pid"
BROKER_PIDFILE="/tmp/stub-mosquitto-$BPORT.pid"

port_open() {
	(exec 3<>"/dev/tcp/127.0.0.1/$1") 2>/dev/null
}

server_answers() {
	if command -v curl >/dev/null; then
		curl -s -o /dev/null --max-time 2 "http://127.0.0.1:$PORT/app/getversion.php?type=and"
	else
		port_open "$PORT"
	fi
}

# --- broker
if ! port_open "$BPORT"; then
	MOSQ="$(command -v mosquitto || echo /usr/sbin/mosquitto)"
	if [ ! -x "$MOSQ" ]; then
		echo "start.sh: mosquitto not found (apt-get install -y mosquitto mosquitto-clients)" >&2
		exit 1
	fi
	"$MOSQ" -p "$BPORT" -d
	for _ in $(seq 50); do
		port_open "$BPORT" && break
		sleep 0.1
	done
	if ! port_open "$BPORT"; then
		echo "start.sh: mosquitto did not start on 127.0.0.1:$BPORT" >&2
		exit 1
	fi
	# mosquitto -d does not tell its pid: take it from the listening socket when ss can.
	if command -v ss >/dev/null; then
		ss -ltnpH "sport = :$BPORT" | sed -n 's/.*pid=\([0-9]*\).*/\1/p' | head -n 1 >"$BROKER_PIDFILE"
		[ -s "$BROKER_PIDFILE" ] || rm -f "$BROKER_PIDFILE"
	fi
	echo "start.sh: mosquitto on 127.0.0.1:$BPORT"
fi
command -v mosquitto_pub >/dev/null || echo "start.sh: warning: mosquitto_pub missing (apt-get install -y mosquitto-clients)" >&2

# --- server
if server_answers; then
	echo "start.sh: a server already answers on 127.0.0.1:$PORT"
	exit 0
fi
nohup python3 -u "$HERE/server.py" --port "$PORT" >"$LOG" 2>&1 </dev/null &
echo $! >"$PIDFILE"
for _ in $(seq 200); do
	if server_answers; then
		echo "start.sh: server on http://127.0.0.1:$PORT/ (pid $(cat "$PIDFILE"), log $LOG)"
		exit 0
	fi
	if ! kill -0 "$(cat "$PIDFILE")" 2>/dev/null; then
		break
	fi
	sleep 0.1
done
echo "start.sh: the server did not answer on 127.0.0.1:$PORT; log $LOG:" >&2
tail -n 20 "$LOG" >&2
exit 1
