#!/usr/bin/env bash
# One command from a clean clone: installs Debian's aapt and android-framework-res if missing, then
# builds with Maven and runs the Robolectric tests. Extra arguments go to Maven.
set -euo pipefail
cd "$(dirname "$0")"
if ! command -v aapt >/dev/null 2>&1 || ! command -v unzip >/dev/null 2>&1 \
    || [ ! -f /usr/share/android-framework-res/framework-res.apk ]; then
  apt-get update -qq
  DEBIAN_FRONTEND=noninteractive apt-get install -y -qq aapt android-framework-res unzip >/dev/null
fi
exec mvn -B "$@" clean test
