#!/usr/bin/env bash
# Stand-in for the app's content server and the GeoIP service: zips the sample app's content
# and serves it as am-8461625274.zip, with geoip.js, over http on 127.0.0.1:$PORT (8461 unless
# set; the sample's geoip_url names that port). With a command as arguments it serves while the
# command runs, then stops; without, it serves until killed.
set -e
here=$(cd "$(dirname "$0")" && pwd)
port=${PORT:-8461}
out=$(mktemp -d)
(cd "$here/sample" && python3 -m zipfile -c "$out/am-8461625274.zip" www)
cp "$here/geoip.js" "$out/"
if [ $# -eq 0 ]; then
    exec python3 -m http.server "$port" --bind 127.0.0.1 --directory "$out"
fi
python3 -m http.server "$port" --bind 127.0.0.1 --directory "$out" >/dev/null 2>&1 &
server=$!
trap 'kill $server' EXIT
sleep 1
"$@"
