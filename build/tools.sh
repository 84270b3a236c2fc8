#!/usr/bin/env bash
# Installs the build's tools from Debian's packages when they are missing: aapt and the framework
# resources it links against (run as root, as CI does).
set -euo pipefail
if ! command -v aapt >/dev/null || [ ! -f /usr/share/android-framework-res/framework-res.apk ]; then
  export DEBIAN_FRONTEND=noninteractive
  apt-get update -qq
  apt-get install -y -qq aapt android-framework-res >/dev/null
fi
