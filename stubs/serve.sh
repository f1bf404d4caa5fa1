#!/usr/bin/env bash
# Stands in for the server that holds the app's tracks, which can't be had.
# Serves stubs/tracks/ over HTTP on 127.0.0.1 with python3's http.server.
# Usage: stubs/serve.sh [port]   (default 8000)
set -e
dir="$(cd "$(dirname "${BASH_SOURCE[0]}")" && pwd)/tracks"
exec python3 -m http.server "${1:-8000}" --bind 127.0.0.1 --directory "$dir"
