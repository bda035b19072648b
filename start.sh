#!/usr/bin/env bash
# Starts the app under Robolectric: ./start.sh [folder] [file]
# The folder is served as shared storage and given to the folder picker; the file (inside the
# folder, or served with its own folder) is sent to the app as a VIEW intent. Prints the text on
# the screen and writes target/start.png. Builds first, through build.sh.
set -euo pipefail
cd "$(dirname "$0")"
abs() { if [ -n "$1" ]; then realpath "$1"; fi; }
folder="$(abs "${1:-}")"
file="$(abs "${2:-}")"
exec ./build.sh -q -Dtest=StartApp -Dsurefire.failIfNoSpecifiedTests=false \
  -Dstart.folder="$folder" -Dstart.file="$file" -Dstart.shot="$PWD/target/start.png"
