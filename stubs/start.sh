#!/usr/bin/env bash
# Starts the app's stand-in hosts on this machine, in the background:
# - the real Icecast server (Debian's icecast2, config stubs/icecast.xml) on 127.0.0.1:8000, fed by ezstream with
#   two mounts, /tone.ogg and /chime.ogg, from short Ogg files that sox makes here; Icecast serves their playlists
#   (/tone.ogg.m3u, /chime.ogg.m3u) and the listener statistics (/status-json.xsl) by itself;
# - the update stand-in (stubs/UpdateServer.java) on 127.0.0.1:8090, announcing the required version 6 (1.7) and
#   serving the app's packaged resources (target/resources.ap_) as its APK.
# Usage: bash stubs/start.sh [stop]. Stop ends only what the start started.
set -euo pipefail
stubs=$(cd "$(dirname "$0")" && pwd)
run=/tmp/icecastplayer-stubs

stop() {
  for pidfile in "$run"/*.pid; do
    [[ -f $pidfile ]] || continue
    pid=$(cat "$pidfile")
    kill "$pid" 2>/dev/null || true
    # Icecast removes its pid file as it ends, so a restart waits for that before starting another one.
    for _ in $(seq 100); do [[ $(ps -o stat= -p "$pid") =~ ^[^Z] ]] || break; sleep 0.1; done
    rm -f "$pidfile"
  done
}
stop
[[ ${1:-} == stop ]] && exit 0

if ! command -v icecast2 >/dev/null || ! command -v ezstream >/dev/null || ! command -v sox >/dev/null || ! command -v curl >/dev/null; then
  apt-get update -qq
  DEBIAN_FRONTEND=noninteractive apt-get install -y -qq icecast2 ezstream sox libsox-fmt-base curl >/dev/null
fi

mkdir -p "$run"
chown icecast2:icecast "$run"
icecast2 -b -c "$stubs/icecast.xml" >/dev/null
until (exec 3<>/dev/tcp/127.0.0.1/8000) 2>/dev/null; do sleep 0.2; done

for mount in "tone:sine 440" "chime:pluck C5"; do
  name=${mount%%:*}
  sox -n -r 44100 -c 2 "$run/$name.ogg" synth 20 ${mount#*:} vol 0.5
  cat > "$run/$name.xml" <<XML
<ezstream>
  <servers><server><hostname>127.0.0.1</hostname><port>8000</port><password>hackme</password></server></servers>
  <streams><stream><mountpoint>/$name.ogg</mountpoint><format>Ogg</format></stream></streams>
  <intakes><intake><type>file</type><filename>$run/$name.ogg</filename><stream_once>no</stream_once></intake></intakes>
</ezstream>
XML
  chmod 600 "$run/$name.xml"
  nohup ezstream -q -c "$run/$name.xml" >"$run/$name.log" 2>&1 &
  echo $! >"$run/ezstream-$name.pid"
done

nohup java "$stubs/UpdateServer.java" 8090 6 1.7 "Update required" "This version is no longer supported." \
  "$stubs/../target/resources.ap_" >"$run/update.log" 2>&1 &
echo $! >"$run/update.pid"
until (exec 3<>/dev/tcp/127.0.0.1/8090) 2>/dev/null; do sleep 0.2; done
for name in tone chime; do
  until curl -sf "http://127.0.0.1:8000/$name.ogg.m3u" >/dev/null; do sleep 0.2; done
done
echo "Icecast on http://127.0.0.1:8000 (/tone.ogg, /chime.ogg); update stand-in on http://127.0.0.1:8090/update.json"
